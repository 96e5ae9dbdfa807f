package com.valdador.pwfl.administration.scheduledtask.info;

import com.valdador.pwfl.administration.scheduledtask.info.execution.ScheduledTaskExecution;
import com.valdador.pwfl.search.Pagination;

import java.util.List;
import java.util.Optional;

/**
 * The configured scheduled tasks as plug-ins see them: their settings, runs and stored parameters,
 * which may be changed; a run started by hand; the creation of a task.
 */
public interface ScheduledTaskInfoService {

	ScheduledTaskFactory.TargetStep beginTaskCreation();

	ScheduledTaskInfo getInfo(Long taskId);

	ScheduledTaskExecution executeTaskManually(long taskId);

	Optional<ScheduledTaskInfo> findInfo(Long taskId);

	List<ScheduledTaskHistoryInfo> getHistoryEntriesInfo(Long taskId, Pagination pagination);

	ScheduledTaskContext getTaskContext(Long taskId);

	void updateTaskContext(ScheduledTaskContext taskContext);

	void updateTaskParameterValue(Long taskId, String parameterId, String value);

	List<ScheduledTaskInfo> getAll(String className, String methodName);

	Optional<ScheduledTaskInfo> getByLastRun(String className, String methodName);
}
