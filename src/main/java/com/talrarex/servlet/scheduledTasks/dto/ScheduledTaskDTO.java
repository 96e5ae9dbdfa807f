package com.talrarex.servlet.scheduledTasks.dto;

import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.valdador.pwfl.administration.scheduledtask.service.ScheduledTaskHelper;
import com.valdador.pwfl.util.SpringContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A scheduled task as the administration's list shows it: the settings of its row under the names
 * that the list changes them by, its period in milliseconds, its parameters by position (a
 * component's with their ids and plain values) and, while it runs, its progress.
 */
public class ScheduledTaskDTO {

	private Long id;
	private String name;
	private String desc;
	private String className;
	private String methodName;
	private Date nextRun;
	private Date lastRun;
	private Boolean active;
	private Boolean processing;
	private Boolean saveHistory;
	private Long period;
	private final List<Parameter> params = new ArrayList<>();
	private Double progress;
	private String pluginId;
	/** Whether the task's method is an @AdvancedTask (its class tells its progress), and may be cancelled. */
	private boolean advancedTask;
	private boolean cancelable;

	public static ScheduledTaskDTO valueOf(ScheduledTasksTable task) {
		ScheduledTaskDTO dto = new ScheduledTaskDTO();
		dto.id = task.getId();
		dto.name = task.getName();
		dto.desc = task.getDescription();
		dto.className = task.getClass_name();
		dto.methodName = task.getMethod_name();
		dto.nextRun = task.getNext_run();
		dto.lastRun = task.getLast_run();
		dto.active = task.getIs_active();
		dto.processing = Boolean.TRUE.equals(task.getIs_processing());
		dto.saveHistory = task.getSaveHistory();
		dto.period = task.getPeriodValue() == null || task.getPeriodUnit() == null ? null
				: task.getPeriodUnit().estimateMilliseconds(task.getPeriodValue());
		ScheduledTaskHelper helper = SpringContext.getBean(ScheduledTaskHelper.class);
		for (ScheduledTasksParametersTable parameter : task.getScheduled_tasks_parameters()) {
			String componentParameterId = helper.findComponentParameterId(parameter).orElse(null);
			dto.params.add(new Parameter(parameter.getParameter_position(), parameter.getParameter_type(),
					componentParameterId == null ? parameter.getParameter_value() : helper.getComponentValue(parameter), componentParameterId));
		}
		return dto;
	}

	public String getClassName() {
		return className;
	}

	public String getMethodName() {
		return methodName;
	}

	public Boolean getProcessing() {
		return processing;
	}

	public void setProgress(Double progress) {
		this.progress = progress;
	}

	public void setPluginId(String pluginId) {
		this.pluginId = pluginId;
	}

	public void setAdvancedTask(boolean advancedTask) {
		this.advancedTask = advancedTask;
	}

	public void setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
	}

	/**
	 * A parameter of the task: the list changes its value as "param" and its position.
	 */
	public record Parameter(Integer position, String type, String value, String componentParameterId) {
	}
}
