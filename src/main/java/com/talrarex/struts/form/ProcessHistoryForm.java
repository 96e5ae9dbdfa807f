package com.talrarex.struts.form;

import org.apache.struts.action.ActionForm;

/**
 * The form of a process's history page: the process's id, and whether the history is shown by tasks
 * ("TRUE") rather than by users.
 */
public class ProcessHistoryForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	private String processId;
	private String tasks;

	public String getProcessId() {
		return processId;
	}

	public void setProcessId(String processId) {
		this.processId = processId;
	}

	public String getTasks() {
		return tasks;
	}

	public void setTasks(String tasks) {
		this.tasks = tasks;
	}
}
