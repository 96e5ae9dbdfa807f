package com.valdador.pwfl.administration.processHeaderField;

import com.valdador.pwfl.support.EditableService;

import java.util.List;

/**
 * The operations that ProcessHeaderFieldServiceImpl offers.
 */
public interface ProcessHeaderFieldService extends EditableService<ProcessHeaderField, Long> {

    void saveProcessHeaderField(ProcessHeaderField processHeaderField);

    List<ProcessHeaderField> getProcessHeaderFields(String processDefId);
}
