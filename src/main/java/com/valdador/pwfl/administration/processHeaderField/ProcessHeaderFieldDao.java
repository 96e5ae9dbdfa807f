/*
 * Lookups of header fields by process definition.
 */
package com.valdador.pwfl.administration.processHeaderField;

import com.valdador.pwfl.support.EditableDao;

import java.util.List;
import java.util.Optional;

/**
 * Reads and writes ProcessHeaderField rows.
 */
public interface ProcessHeaderFieldDao extends EditableDao<ProcessHeaderField, Long> {

    /**
     * Empty where the definition has no field of this type.
     */
    Optional<ProcessHeaderField> getProcessHeaderField(String processDefId, ProcessHeaderFieldType type);

    /**
     * Ordered by position.
     */
    List<ProcessHeaderField> getProcessHeaderFields(String processDefId);
}
