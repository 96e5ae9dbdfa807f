package com.talrarex.struts.form;

import org.apache.struts.action.ActionForm;

/**
 * One variable of a report, as the report form posts it: its name, the view it reads, its filter
 * values, order, position and whether it is shown.
 */
public class ReportVariableForm extends ActionForm {

	private String name;
	private String viewname;
	private String value;
	private String value2;
	private String sortType;
	private String position;
	private String active;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getViewname() {
		return viewname;
	}

	public void setViewname(String viewname) {
		this.viewname = viewname;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getValue2() {
		return value2;
	}

	public void setValue2(String value2) {
		this.value2 = value2;
	}

	public String getSortType() {
		return sortType;
	}

	public void setSortType(String sortType) {
		this.sortType = sortType;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public String getActive() {
		return active;
	}

	public void setActive(String active) {
		this.active = active;
	}
}
