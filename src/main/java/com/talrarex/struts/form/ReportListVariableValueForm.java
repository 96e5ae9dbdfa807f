package com.talrarex.struts.form;

import org.apache.struts.action.ActionForm;

/**
 * A value of a report's list variable: the variable's id and the value's id.
 */
public class ReportListVariableValueForm extends ActionForm {

	private Long variableId;
	private String listValueId;

	public Long getVariableId() {
		return variableId;
	}

	public void setVariableId(Long variableId) {
		this.variableId = variableId;
	}

	public String getListValueId() {
		return listValueId;
	}

	public void setListValueId(String listValueId) {
		this.listValueId = listValueId;
	}
}
