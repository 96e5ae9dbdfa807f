package com.valdador.pwfl.distinction;

import java.util.List;

/**
 * The stored distinctions of view variables.
 */
interface DistinctionEntityRepository {
    List<VariableDistinguishTable> getVariableDistinguishTablesForView(Long id);

    /**
     * Throws DistinctionNotFoundException for an unknown id.
     */
    VariableDistinguishTable get(Long id);

    List<VariableDistinguishTable> getAll();

    Long save(VariableDistinguishTable distinguishTable);

    void delete(VariableDistinguishTable variableDistinguishTable);

    void update(VariableDistinguishTable distinguishTable);
}
