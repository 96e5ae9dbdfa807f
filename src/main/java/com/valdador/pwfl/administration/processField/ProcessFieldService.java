/*
 * Service contract for process fields: a single save, a bulk save of a definition's list with a
 * status report, and two list lookups.
 */
package com.valdador.pwfl.administration.processField;

import com.valdador.pwfl.support.EditableService;

import java.util.List;

/**
 * The operations that ProcessFieldServiceImpl offers.
 */
public interface ProcessFieldService extends EditableService<ProcessField, Long> {

    void saveProcessField(ProcessField processField);

    /**
     * The returned status groups the fields into those saved anew, those whose position changed
     * and those deleted.
     */
    DefaultProcessFieldsStatus saveProcessFields(List<ProcessField> processFields, String processDefId, String activityDefId);

    List<ProcessField> getProcessFields(String processDefId, String activityDefId);

    List<ProcessField> getProcessFieldsForActivity(String processDefId, String activityDefId);
}
