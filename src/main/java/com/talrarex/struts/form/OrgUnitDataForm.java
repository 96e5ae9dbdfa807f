package com.talrarex.struts.form;

import org.apache.struts.action.ActionForm;

/**
 * The organizational unit's edit form: its id, name, symbol, and the ids of its director's position
 * and of its higher unit (blank for none).
 */
public class OrgUnitDataForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	private String orgUnitId;
	private String orgUnitName;
	private String orgUnitSymbol;
	private String orgUnitDirector;
	private String orgUnitHigherOrgUnit;

	public String getOrgUnitId() {
		return orgUnitId;
	}

	public void setOrgUnitId(String orgUnitId) {
		this.orgUnitId = orgUnitId;
	}

	public String getOrgUnitName() {
		return orgUnitName;
	}

	public void setOrgUnitName(String orgUnitName) {
		this.orgUnitName = orgUnitName;
	}

	public String getOrgUnitSymbol() {
		return orgUnitSymbol;
	}

	public void setOrgUnitSymbol(String orgUnitSymbol) {
		this.orgUnitSymbol = orgUnitSymbol;
	}

	public String getOrgUnitDirector() {
		return orgUnitDirector;
	}

	public void setOrgUnitDirector(String orgUnitDirector) {
		this.orgUnitDirector = orgUnitDirector;
	}

	public String getOrgUnitHigherOrgUnit() {
		return orgUnitHigherOrgUnit;
	}

	public void setOrgUnitHigherOrgUnit(String orgUnitHigherOrgUnit) {
		this.orgUnitHigherOrgUnit = orgUnitHigherOrgUnit;
	}
}
