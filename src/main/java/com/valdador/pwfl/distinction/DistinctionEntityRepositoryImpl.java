/*
 * Puts the domain repository in front of the JPA repository and adds transaction borders. Lookups
 * run in read-only transactions, while save, delete and update run in read-write ones. Every
 * method hands its call straight to the JPA repository. The only extra logic is in get, which
 * turns a missing row into a domain exception.
 */
package com.valdador.pwfl.distinction;

import com.valdador.pwfl.distinction.exception.DistinctionNotFoundException;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import org.springframework.transaction.annotation.Transactional;

@RequiredArgsConstructor
class DistinctionEntityRepositoryImpl implements DistinctionEntityRepository {

    private final JpaDistinctionEntityRepository jpaDistinctionEntityRepository;

    @Override
    @Transactional(readOnly = true)
    public List<VariableDistinguishTable> getVariableDistinguishTablesForView(Long id) {
        return jpaDistinctionEntityRepository.findByViewId(id);
    }

    @Override
    @Transactional(readOnly = true)
    public VariableDistinguishTable get(Long id) {
        // A null from the JPA lookup becomes a DistinctionNotFoundException that carries the
        // requested id, so callers never receive null from this method.
        return Optional.ofNullable(jpaDistinctionEntityRepository.get(id)).orElseThrow(() -> new DistinctionNotFoundException(id));
    }

    @Override
    @Transactional(readOnly = true)
    public List<VariableDistinguishTable> getAll() {
        return jpaDistinctionEntityRepository.getAll();
    }

    @Override
    @Transactional
    public Long save(VariableDistinguishTable distinguishTable) {
        // The Long returned here is whatever the JPA repository's save returns; this layer does
        // not change it.
        return jpaDistinctionEntityRepository.save(distinguishTable);
    }

    @Override
    @Transactional
    public void delete(VariableDistinguishTable variableDistinguishTable) {
        jpaDistinctionEntityRepository.delete(variableDistinguishTable);
    }

    @Override
    @Transactional
    public void update(VariableDistinguishTable distinguishTable) {
        jpaDistinctionEntityRepository.update(distinguishTable);
    }
}
