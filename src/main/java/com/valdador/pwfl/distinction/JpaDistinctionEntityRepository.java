/*
 * Storage contract for distinction rows: the generic editable operations plus finding the rows of
 * one view.
 */
package com.valdador.pwfl.distinction;

import com.valdador.pwfl.support.EditableDao;

import java.util.List;

interface JpaDistinctionEntityRepository extends EditableDao<VariableDistinguishTable, Long> {
    List<VariableDistinguishTable> findByViewId(Long viewId);
}
