/*
 * Declares the process operations that callers use, keyed by the engine's process id string or by
 * a process definition id. Creation takes a ProcessBuilderDefinition, which carries the first
 * variables and an autoStart flag that defaults to true. createProcessWithResult returns a
 * CreateProcessResult, which also holds the first activity where the creator was assigned one.
 * Other methods read what a definition holds, such as types, activities, participants, indexes and
 * document classes, or change a process's variables and lifecycle.
 */
package com.valdador.pwfl.workflow.process;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.workflow.activity.ActivityType;
import com.valdador.pwfl.workflow.assignment.WfParticipant;
import com.valdador.pwfl.workflow.process.util.CreateProcessResult;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.util.List;
import java.util.Map;

/**
 * Processes: creating, starting, reading, aborting and deleting them, their variables, and what
 * their definitions hold (types, activities, participants, indexes, document classes).
 */
public interface ProcessService {

	String createProcess(ProcessBuilderDefinition pbd);

	CreateProcessResult createProcessWithResult(ProcessBuilderDefinition pbd);

	void startProcess(String processId);

	/**
	 * joins selects related data to load with the process; ProcessEntity holds its definition,
	 * activities and index values only when they are joined.
	 */
	Process getProcess(String processId, String... joins);

	Map<String, Object> getProcessContext(String processId);

	void setProcessContext(String processId, Map<String, Object> contextMap);

	void deleteProcess(String processId);

	void deleteProcesses(List<String> processIds);

	void abort(String processId);

	void abort(String processId, boolean group);

	void abortGroupInElastic(List<String> processIds);

	ProcessDefinition getProcessDefinition(String processDefId);

	List<ProcessType> getAllProcessTypes(boolean allVersions);

	List<ProcessType> getProcessTypesForUser(String userName);

	List<ProcessType> getProcessTypesForProcessDefIds(List<String> processDefIds);

	List<ActivityType> getActivityTypes(String processDefId);

	List<WfParticipant> getParticipantsFromProcess(String processDefId);

	Map<String, List<ActivityType>> getRoleActivityMap(String processDefId);

	List<ProcessIndex> getProcessIndexes(String processDefId);

	List<ProcessDocumentClass> getProcessDefDocumentClasses(String processDefId);

	ProcessDocumentClass addDocClassToProcess(String processDefId, DocumentClass docClass);

	void deleteDocClassFromProcess(Long procDocClassId);

	void deleteDocClassFromAllProcesses(Long docClassId);
}
