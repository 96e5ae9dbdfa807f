package com.valdador.pwfl.workflow.process;

import java.util.Date;

/**
 * A process instance, as the engine reports it.
 */
public interface Process {

	String getProcessId();

	String getRawName();

	/** The name that the process is shown under: the name that the engine gives it. */
	default String getName() {
		return getRawName();
	}

	String getDescription();

	ProcessState getState();

	Date getCreatedTime();

	Date getStartedTime();

	Date getLastStateTime();

	ProcessDefinition getProcessDefinition();

	Long getObjectId();

	/** The value of the named process index, or null when the process has none. */
	Object getIndexValue(String indexName);
}
