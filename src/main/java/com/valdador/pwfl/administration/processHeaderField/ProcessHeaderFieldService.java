/*
 * Service contract for header fields: the offered types, single and bulk saves, and a definition's
 * list.
 */
package com.valdador.pwfl.administration.processHeaderField;

import com.valdador.pwfl.support.EditableService;

import java.util.List;

/**
 * The operations that ProcessHeaderFieldServiceImpl offers.
 */
public interface ProcessHeaderFieldService extends EditableService<ProcessHeaderField, Long> {

    List<ProcessHeaderFieldType> getProcessHeaderFieldTypes();

    void saveProcessHeaderField(ProcessHeaderField processHeaderField);

    /**
     * The status lists which fields were saved anew, which moved and which were deleted.
     */
    DefaultProcessHeaderFieldsStatus saveProcessHeaderFields(List<ProcessHeaderField> processHeaderFields, String processDefId);

    List<ProcessHeaderField> getProcessHeaderFields(String processDefId);
}
