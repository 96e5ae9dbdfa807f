/*
 * Gives base data access for process definitions, keyed by Long.
 */
package com.valdador.pwfl.workflow.process;

import com.valdador.pwfl.support.BaseDao;

public interface ProcessDefinitionDao extends BaseDao<ProcessDefinition, Long> {
}
