/*
 * Editable data access contract for delegation records with Long ids.
 */
package com.valdador.pwfl.workflow.activity.internal;

import com.valdador.pwfl.support.EditableDao;
import com.valdador.pwfl.workflow.activity.DelegatedActivity;

public interface DelegatedActivityDao extends EditableDao<DelegatedActivity, Long> {
}
