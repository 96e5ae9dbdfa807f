/*
 * Reads scheduled task rows, their run history and their parameters through static DAO calls and
 * maps them into info objects; it also starts a manual run and writes parameter values back. A
 * parameter whose stored text is a JSON object with both "id" and "value" keys counts as a
 * component. Reading a component returns only its "value" text, and writing parses the stored JSON
 * again and replaces only "value", so its other keys are kept. updateTaskParameterValue chains
 * getTaskContext, the context's setValue and updateTaskContext, so a single-value change is
 * written from freshly loaded rows.
 */
package com.valdador.pwfl.administration.scheduledtask.service;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.talrarex.database.scheduledTasks.ScheduledTaskCategory;
import com.talrarex.database.scheduledTasks.ScheduledTaskHistory;
import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTaskHistoryDAO;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksParameterDAO;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;
import com.talrarex.util.scheduledTasks.ScheduledTasksManager;
import com.talrarex.util.scheduledTasks.Task;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.administration.scheduledtask.info.ScheduledTaskCategoryInfo;
import com.valdador.pwfl.administration.scheduledtask.info.ScheduledTaskContext;
import com.valdador.pwfl.administration.scheduledtask.info.ScheduledTaskFactory;
import com.valdador.pwfl.administration.scheduledtask.info.ScheduledTaskHistoryInfo;
import com.valdador.pwfl.administration.scheduledtask.info.ScheduledTaskInfo;
import com.valdador.pwfl.administration.scheduledtask.info.ScheduledTaskInfoService;
import com.valdador.pwfl.administration.scheduledtask.info.ScheduledTaskParameterInfo;
import com.valdador.pwfl.administration.scheduledtask.info.exceptions.ScheduledTaskNotFoundException;
import com.valdador.pwfl.administration.scheduledtask.info.exceptions.ScheduledTaskParameterException;
import com.valdador.pwfl.administration.scheduledtask.info.execution.ScheduledTaskExecution;
import com.valdador.pwfl.administration.scheduledtask.info.execution.ScheduledTaskExecutionImpl;
import com.valdador.pwfl.search.Pagination;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Transactional
@Service
@Provides(ScheduledTaskInfoService.class)
public class ScheduledTaskInfoServiceImpl implements ScheduledTaskInfoService {

	private static final Logger log = LoggerFactory.getLogger(ScheduledTaskInfoServiceImpl.class);

	@Autowired
	private ScheduledTaskFactory scheduledTaskFactory;

	@Override
	public ScheduledTaskFactory.TargetStep beginTaskCreation() {
		return this.scheduledTaskFactory.beginTaskCreation();
	}

	/**
	 * Uses the same lookup as findInfo, but a missing id raises ScheduledTaskNotFoundException
	 * instead of returning an empty Optional.
	 */
	@Override
	public ScheduledTaskInfo getInfo(final Long taskId) {
		ScheduledTasksTable task = ScheduledTasksTableDAO.get(taskId);
		if (task == null) {
			throw new ScheduledTaskNotFoundException("Nie znaleziono zadania zaplanowanego od id: " + taskId);
		}
		return convertToTaskInfo(task);
	}

	@Override
	public ScheduledTaskExecution executeTaskManually(final long taskId) {
		// The row is checked first so that an unknown id fails here with
		// ScheduledTaskNotFoundException rather than being passed on to the executor.
		ScheduledTasksTable taskEntity = ScheduledTasksTableDAO.get(taskId);
		if (taskEntity == null) {
			throw new ScheduledTaskNotFoundException("Nie znaleziono zadania zaplanowanego od id: " + taskId);
		}

		// The Task returned by the shared executor is wrapped so the caller gets an execution
		// handle for this run.
		Task executedTask = ScheduledTasksManager.getInstance().getExecutor().scheduleAndGetTask(taskId);
		return new ScheduledTaskExecutionImpl(executedTask);
	}

	@Override
	public Optional<ScheduledTaskInfo> findInfo(final Long taskId) {
		ScheduledTasksTable task = ScheduledTasksTableDAO.get(taskId);
		if (task == null) {
			return Optional.empty();
		}
		ScheduledTaskInfo info = convertToTaskInfo(task);
		return Optional.of(info);
	}

	@Override
	public List<ScheduledTaskHistoryInfo> getHistoryEntriesInfo(final Long taskId, final Pagination pagination) {
		// Paging is handed to the DAO, and the entries are converted in the order the DAO returns
		// them.
		List<ScheduledTaskHistory> entries = ScheduledTaskHistoryDAO.getByTaskId(taskId, pagination);
		return entries.stream()
				.map(this::convertToHistoryInfo)
				.collect(Collectors.toList());
	}

	@Override
	public ScheduledTaskContext getTaskContext(final Long taskId) {
		// Each row is parsed as JSON during conversion to learn whether it is a component and to
		// extract its id and value.
		List<ScheduledTasksParametersTable> parametersTables = ScheduledTasksParameterDAO.getByTaskId(taskId);
		List<ScheduledTaskParameterInfo> parameterInfos = parametersTables.stream()
				.map(this::convertToParameterInfo)
				.collect(Collectors.toList());
		return new ScheduledTaskContext(parameterInfos);
	}

	@Override
	public void updateTaskContext(final ScheduledTaskContext taskContext) {
		// Every parameter in the context is written back, not only changed ones, and each value
		// goes through convertValue with the parameter's stored text as the template.
		List<ScheduledTaskParameterInfo> parameterInfos = taskContext.getParameterInfos();
		for (ScheduledTaskParameterInfo parameterInfo : parameterInfos) {
			ScheduledTasksParameterDAO.updateValue(
					parameterInfo.getId(),
					convertValue(parameterInfo.getValue(), parameterInfo));
		}
	}

	@Override
	public void updateTaskParameterValue(Long taskId, final String parameterId, final String value) {
		ScheduledTaskContext scheduledTaskContext = getTaskContext(taskId);
		scheduledTaskContext.setValue(parameterId, value);
		updateTaskContext(scheduledTaskContext);
	}

	/**
	 * Non-component values are stored exactly as given. For a component, the originally stored
	 * JSON is parsed and only its "value" key is overwritten. For example, stored
	 * {"id":"x","value":"a","label":"L"} with new value "b" yields a JSON object with "value" set
	 * to "b" and "id" and "label" kept. A parse failure is rethrown as
	 * ScheduledTaskParameterException.
	 */
	private String convertValue(final String value, final ScheduledTaskParameterInfo parameterInfo) {
		try {
			if (!parameterInfo.isComponent()) {
				return value;
			}
			ObjectMapper mapper = new ObjectMapper();
			ObjectNode objectNode = (ObjectNode) mapper.readTree(parameterInfo.getParameterValue());
			objectNode.put("value", value);
			return objectNode.toString();
		} catch (IOException e) {
			throw new ScheduledTaskParameterException(e);
		}
	}

	@Override
	public List<ScheduledTaskInfo> getAll(final String className, final String methodName) {
		List<ScheduledTasksTable> tasksTables = ScheduledTasksTableDAO.get(className, methodName);
		return tasksTables.stream()
				.map(this::convertToTaskInfo)
				.collect(Collectors.toList());
	}

	@Override
	public Optional<ScheduledTaskInfo> getByLastRun(final String className, final String methodName) {
		ScheduledTasksTable tasksTable = ScheduledTasksTableDAO.getByLastRun(className, methodName);
		if (tasksTable == null) {
			return Optional.empty();
		}
		return Optional.of(convertToTaskInfo(tasksTable));
	}

	/**
	 * Maps a row field by field. periodMiliseconds stays null when no period value is stored;
	 * otherwise the period unit converts the value, so a row with a period value must also have a
	 * unit, which is dereferenced without a check.
	 */
	private ScheduledTaskInfo convertToTaskInfo(final ScheduledTasksTable tasksTable) {
		return ScheduledTaskInfo
				.builder()
				.id(tasksTable.getId())
				.name(tasksTable.getName())
				.description(tasksTable.getDescription())
				.isActive(tasksTable.getIs_active())
				.isProcessing(tasksTable.getIs_processing())
				.saveHistory(tasksTable.getSaveHistory())
				.className(tasksTable.getClass_name())
				.methodName(tasksTable.getMethod_name())
				.firstRun(tasksTable.getFirst_run())
				.nextRun(tasksTable.getNext_run())
				.lastRun(tasksTable.getLast_run())
				.runOnce(tasksTable.getRun_once())
				.periodMiliseconds(tasksTable.getPeriodValue() != null
						? tasksTable.getPeriodUnit()
						              .estimateMilliseconds(tasksTable.getPeriodValue())
						: null
				)
				.category(convertToCategoryInfo(tasksTable.getCategory()))
				.build();
	}

	/**
	 * A task without a category maps to a null category rather than an empty one.
	 */
	private ScheduledTaskCategoryInfo convertToCategoryInfo(final ScheduledTaskCategory scheduledTaskCategory) {
		if (scheduledTaskCategory == null) {
			return null;
		}
		return ScheduledTaskCategoryInfo
				.builder()
				.id(scheduledTaskCategory.getId())
				.name(scheduledTaskCategory.getName())
				.build();
	}

	private ScheduledTaskHistoryInfo convertToHistoryInfo(final ScheduledTaskHistory history) {
		return ScheduledTaskHistoryInfo
				.builder()
				.id(history.getId())
				.startDate(history.getStartDate())
				.finishDate(history.getFinishDate())
				.success(history.isSuccess())
				.result(history.getResult())
				.build();
	}

	/**
	 * The value is set after construction because getValue reads the isComponent flag and the
	 * stored text from the built info object.
	 */
	private ScheduledTaskParameterInfo convertToParameterInfo(final ScheduledTasksParametersTable parametersTable) {
		ScheduledTaskParameterInfo parameterInfo = new ScheduledTaskParameterInfo(
				parametersTable.getId(),
				parametersTable.getParameter_type(),
				parametersTable.getParameter_value(),
				parametersTable.getParameter_position(),
				getParameterId(parametersTable.getParameter_value()),
				isComponent(parametersTable.getParameter_value())
		);
		parameterInfo.setValue(getValue(parameterInfo));
		return parameterInfo;
	}

	/**
	 * Returns null for non-components. Jackson's textValue also gives null when "id" is not a JSON
	 * string, so {"id":5,"value":"a"} yields a null id.
	 */
	private String getParameterId(final String parameterValue) {
		if (!isComponent(parameterValue)) {
			return null;
		}
		try {
			ObjectMapper mapper = new ObjectMapper();
			ObjectNode objectNode = (ObjectNode) mapper.readTree(parameterValue);
			return objectNode.get("id").textValue();
		} catch (IOException e) {
			throw new ScheduledTaskParameterException(e);
		}
	}

	/**
	 * Any text that is not a JSON object holding both "id" and "value" gives false. Malformed text
	 * such as abc throws JsonParseException and returns false quietly. Valid JSON that is not an
	 * object, such as 42, fails the ObjectNode cast; that failure is logged as an error and also
	 * returns false.
	 */
	private boolean isComponent(final String parameterValue) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			ObjectNode objectNode = (ObjectNode) mapper.readTree(parameterValue);
			return objectNode.has("id") && objectNode.has("value");
		} catch (JsonParseException e) {
			return false;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return false;
		}
	}

	/**
	 * A component yields the textual "value" node, so a non-string value such as a number comes
	 * back as null. Any other parameter returns its stored text unchanged.
	 */
	private String getValue(final ScheduledTaskParameterInfo parameterInfo) {
		try {
			if (parameterInfo.isComponent()) {
				ObjectMapper mapper = new ObjectMapper();
				ObjectNode objectNode = (ObjectNode) mapper.readTree(parameterInfo.getParameterValue());
				return objectNode.get("value").textValue();
			}
			return parameterInfo.getParameterValue();
		} catch (IOException e) {
			throw new ScheduledTaskParameterException(e);
		}
	}
}
