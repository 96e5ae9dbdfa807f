package com.valdador.pwfl.workflow.process;

import com.valdador.pwfl.support.BaseDao;

/**
 * Reads the names of process instances in each language.
 */
public interface ProcessTranslationDao extends BaseDao<ProcessTranslationTable, Long> {
}
