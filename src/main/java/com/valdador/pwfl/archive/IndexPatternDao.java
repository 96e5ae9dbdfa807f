package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.EditableDao;


/**
 * The operations that IndexPatternDaoImpl offers.
 */
public interface IndexPatternDao extends EditableDao<IndexPattern, Long> {


}
