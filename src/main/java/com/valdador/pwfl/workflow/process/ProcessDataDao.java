package com.valdador.pwfl.workflow.process;

import com.valdador.pwfl.support.EditableDao;

/**
 * Reads and writes the settings of process definitions.
 */
public interface ProcessDataDao extends EditableDao<ProcessData, Long> {
}
