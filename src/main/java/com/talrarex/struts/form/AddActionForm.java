/*
 * Holds the fields of an action definition form as plain strings for Struts to bind and an action
 * to read; nothing is trimmed, parsed or checked here. validate reports no errors and reset
 * returns at once, so a reused instance keeps its earlier values.
 */
package com.talrarex.struts.form;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public class AddActionForm extends ActionForm{

	private String docclassId;
	private String actionSource;
	private String actionProcess;
	private String actionName;
	private String actionURL;
	private String actionType;
	/**
	 * All values come in as one unparsed string.
	 */
	private String values;
	private String actionId;
	/**
	 * Kept as text, not a Boolean; whatever the form sends, such as an empty string, is stored
	 * unchanged.
	 */
	private String invokeForNewVersion;
	
	public ActionErrors validate(ActionMapping mapping,
			HttpServletRequest request) {
		// A null result lets Struts pass every submission to the action without error messages.
		return null;
	}
	
	public void reset(ActionMapping mapping,
			HttpServletRequest request) {
		return;
	}

	public String getDocclassId() {
		return docclassId;
	}

	public String getActionSource() {
		return actionSource;
	}

	public String getActionProcess() {
		return actionProcess;
	}

	public String getActionName() {
		return actionName;
	}

	public String getActionURL() {
		return actionURL;
	}

	public String getActionType() {
		return actionType;
	}

	public String getValues() {
		return values;
	}

	public void setDocclassId(String docclassId) {
		this.docclassId = docclassId;
	}

	public void setActionSource(String actionSource) {
		this.actionSource = actionSource;
	}

	public void setActionProcess(String actionProcess) {
		this.actionProcess = actionProcess;
	}

	public void setActionName(String actionName) {
		this.actionName = actionName;
	}

	public void setActionURL(String actionURL) {
		this.actionURL = actionURL;
	}

	public void setActionType(String actionType) {
		this.actionType = actionType;
	}

	public void setValues(String values) {
		this.values = values;
	}

	public String getActionId() {
		return actionId;
	}

	public void setActionId(String actionId) {
		this.actionId = actionId;
	}

	public String getInvokeForNewVersion() {
		return invokeForNewVersion;
	}

	public void setInvokeForNewVersion(String invokeForNewVersion) {
		this.invokeForNewVersion = invokeForNewVersion;
	}
	
}
