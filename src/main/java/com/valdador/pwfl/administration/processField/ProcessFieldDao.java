/*
 * Lookups of process fields by process definition and activity.
 */
package com.valdador.pwfl.administration.processField;

import com.valdador.pwfl.support.EditableDao;

import java.util.List;
import java.util.Optional;

/**
 * Reads and writes ProcessField rows.
 */
public interface ProcessFieldDao extends EditableDao<ProcessField, Long> {

    /**
     * Empty where the definition and activity have no field for this variable.
     */
    Optional<ProcessField> getProcessField(String processDefId, String activityDefId, String variableId);

    /**
     * Ordered by position.
     */
    List<ProcessField> getProcessFields(String processDefId, String activityDefId);
}
