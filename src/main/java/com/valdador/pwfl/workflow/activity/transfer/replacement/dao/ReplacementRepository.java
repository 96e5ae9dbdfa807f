/*
 * Editable data access contract for Replacement entities with Long ids.
 */
package com.valdador.pwfl.workflow.activity.transfer.replacement.dao;

import com.valdador.pwfl.support.EditableDao;
import com.valdador.pwfl.workflow.activity.transfer.replacement.domain.Replacement;

public interface ReplacementRepository extends EditableDao<Replacement, Long> {
}
