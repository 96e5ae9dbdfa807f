/*
 * Holds one process's metadata as a mutable bean: identifiers, definition and version, state,
 * timestamps, requester, name, description and an object version. Each field has a plain getter
 * and setter except the state, which is set from a raw string and read back as a ProcessState.
 */
package com.talrarex.database.workflow.processes;

import com.valdador.pwfl.workflow.process.ProcessState;

public class ProcessMeta {
	Long objectId;
	String processId;
	String packageId;
	String processDefinitionId;
	String processDefinitionVersion;
	/**
	 * Filled only through setProcessState(String), so it holds whatever ProcessState.getState
	 * returns for the raw value, and it stays null until that setter runs.
	 */
	ProcessState processState;
	/**
	 * The timestamps are boxed Longs, so each one is null until it is set, and callers must check
	 * for null before unboxing.
	 */
	Long createdTime;
	Long startedTime;
	Long lastStateTime;
	Long limitTime;
	String resourceRequesterId;
	String name;
	String description;
	/**
	 * Unlike the other fields this is a primitive int, so it reads as 0 rather than null before
	 * setObjectVersion is called.
	 */
	int objectVersion;

	/**
	 * Takes a String rather than a ProcessState, so the setter and getter types differ; the
	 * conversion happens here through ProcessState.getState.
	 */
	public void setProcessState(final String rawState){
		this.processState = ProcessState.getState(rawState);
	}

	public Long getObjectId() {
		return objectId;
	}

	public String getProcessId() {
		return processId;
	}

	public String getPackageId() {
		return packageId;
	}

	public String getProcessDefinitionId() {
		return processDefinitionId;
	}

	public String getProcessDefinitionVersion() {
		return processDefinitionVersion;
	}

	public ProcessState getProcessState() {
		return processState;
	}

	public Long getCreatedTime() {
		return createdTime;
	}

	public Long getStartedTime() {
		return startedTime;
	}

	public Long getLastStateTime() {
		return lastStateTime;
	}

	public Long getLimitTime() {
		return limitTime;
	}

	public String getResourceRequesterId() {
		return resourceRequesterId;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public int getObjectVersion() {
		return objectVersion;
	}

	public void setObjectId(final Long objectId) {
		this.objectId = objectId;
	}

	public void setProcessId(final String processId) {
		this.processId = processId;
	}

	public void setPackageId(final String packageId) {
		this.packageId = packageId;
	}

	public void setProcessDefinitionId(final String processDefinitionId) {
		this.processDefinitionId = processDefinitionId;
	}

	public void setProcessDefinitionVersion(final String processDefinitionVersion) {
		this.processDefinitionVersion = processDefinitionVersion;
	}

	public void setCreatedTime(final Long createdTime) {
		this.createdTime = createdTime;
	}

	public void setStartedTime(final Long startedTime) {
		this.startedTime = startedTime;
	}

	public void setLastStateTime(final Long lastStateTime) {
		this.lastStateTime = lastStateTime;
	}

	public void setLimitTime(final Long limitTime) {
		this.limitTime = limitTime;
	}

	public void setResourceRequesterId(final String resourceRequesterId) {
		this.resourceRequesterId = resourceRequesterId;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public void setDescription(final String description) {
		this.description = description;
	}

	public void setObjectVersion(final int objectVersion) {
		this.objectVersion = objectVersion;
	}
}
