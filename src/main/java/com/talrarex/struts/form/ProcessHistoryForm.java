package com.talrarex.struts.form;

import lombok.Getter;
import lombok.Setter;

import org.apache.struts.action.ActionForm;

/**
 * The form of a process's history page: the process, and whether its history is shown by tasks
 * ("true") or by users.
 */
@Getter
@Setter
public class ProcessHistoryForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	private String processId;
	private String tasks;
}
