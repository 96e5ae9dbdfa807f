/*
 * Carries a position's editable values between its edit page and the handling action, as text
 * properties that Struts fills and reads through the getters and setters by name.
 */
package com.talrarex.struts.form;

import org.apache.struts.action.ActionForm;

/**
 * The position's edit form: its id, name, symbol, and the ids of its higher position and of its
 * organizational unit (blank for none).
 */
public class PositionDataForm extends ActionForm {

	/**
	 * ActionForm is Serializable, so a fixed id keeps a stored instance readable after
	 * recompiling.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Each field starts null, and each getter returns what its setter last stored, untrimmed and
	 * unvalidated, so blank or missing input reaches callers unchanged.
	 */
	private String positionId;
	private String positionName;
	private String positionSymbol;
	private String positionHigherPosition;
	private String positionOrganizationalUnit;

	public String getPositionId() {
		return positionId;
	}

	public void setPositionId(String positionId) {
		this.positionId = positionId;
	}

	public String getPositionName() {
		return positionName;
	}

	public void setPositionName(String positionName) {
		this.positionName = positionName;
	}

	public String getPositionSymbol() {
		return positionSymbol;
	}

	public void setPositionSymbol(String positionSymbol) {
		this.positionSymbol = positionSymbol;
	}

	public String getPositionHigherPosition() {
		return positionHigherPosition;
	}

	public void setPositionHigherPosition(String positionHigherPosition) {
		this.positionHigherPosition = positionHigherPosition;
	}

	public String getPositionOrganizationalUnit() {
		return positionOrganizationalUnit;
	}

	public void setPositionOrganizationalUnit(String positionOrganizationalUnit) {
		this.positionOrganizationalUnit = positionOrganizationalUnit;
	}
}
