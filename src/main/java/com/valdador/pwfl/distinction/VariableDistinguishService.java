package com.valdador.pwfl.distinction;

import com.valdador.pwfl.distinction.domain.Distinction;

import java.util.List;

/**
 * Distinctions of view variables: a value of a variable shown in a view gets its own colour,
 * format or icon.
 */
public interface VariableDistinguishService {
    List<VariableDistinguishTable> getDistinctions();

    /**
     * The variable must be one that the view shows.
     */
    long saveDistinction(Distinction distinction);

    void updateDistinction(Distinction distinction, long id);

    List<VariableDistinguishTable> getVariableDistinguishTablesForView(long id);

    VariableDistinguishTable getVariableDistinguish(long id);

    void deleteVariableDistinguish(long id);

    void replaceDistinctionsForView(long viewId, List<Distinction> distinctions);

    void deleteAllVariableDistinguishForView(long viewId);
}
