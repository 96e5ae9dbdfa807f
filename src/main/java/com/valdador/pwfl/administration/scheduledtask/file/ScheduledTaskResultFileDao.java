/*
 * Data access for ScheduledTaskResultFile entities keyed by Long id.
 */
package com.valdador.pwfl.administration.scheduledtask.file;

import com.valdador.pwfl.support.EditableDao;

public interface ScheduledTaskResultFileDao extends EditableDao<ScheduledTaskResultFile, Long> {
}
