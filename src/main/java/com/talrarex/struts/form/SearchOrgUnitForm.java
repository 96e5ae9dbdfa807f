package com.talrarex.struts.form;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * Search criteria for organizational units. Every field is plain text as submitted, with no
 * trimming or parsing.
 */
public class SearchOrgUnitForm extends ActionForm{
	
	private String searchOrgUnitSymbol;
	private String searchOrgUnitDirectorPosition;
	private String searchOrgUnitHigherOrgUnit;
	private String searchOrgUnitName;
	
	/**
	 * The two Symbol fields are bound separately from the matching name fields. A request may fill
	 * one of a pair without the other, and nothing here keeps them in agreement.
	 */
	private String searchOrgUnitHigherOrgUnitSymbol;
	private String searchOrgUnitDirectorPositionSymbol;
	
	/**
	 * This is the action called from the Struts framework.
	 * 
	 * @param mapping
	 *            The ActionMapping used to select this instance.
	 * @param request
	 *            The HTTP Request we are processing.
	 */
	public ActionErrors validate(ActionMapping mapping,
			HttpServletRequest request) {
		// Null tells Struts that validation passed, so empty or partial criteria always reach the
		// action.
		return null;
	}

	/**
	 * This is the action called from the Struts framework.
	 * 
	 * @param mapping
	 *            The ActionMapping used to select this instance.
	 * @param request
	 *            The HTTP Request we are processing.
	 */
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		
	}

	public String getSearchOrgUnitSymbol() {
		return searchOrgUnitSymbol;
	}

	public String getSearchOrgUnitDirectorPosition() {
		return searchOrgUnitDirectorPosition;
	}

	public String getSearchOrgUnitHigherOrgUnit() {
		return searchOrgUnitHigherOrgUnit;
	}

	public String getSearchOrgUnitName() {
		return searchOrgUnitName;
	}

	public void setSearchOrgUnitSymbol(String searchOrgUnitSymbol) {
		this.searchOrgUnitSymbol = searchOrgUnitSymbol;
	}

	public String getSearchOrgUnitHigherOrgUnitSymbol() {
		return searchOrgUnitHigherOrgUnitSymbol;
	}
	public String getSearchOrgUnitDirectorPositionSymbol() {
		return searchOrgUnitDirectorPositionSymbol;
	}
	public void setSearchOrgUnitDirectorPosition(
			String searchOrgUnitDirectorPosition) {
		this.searchOrgUnitDirectorPosition = searchOrgUnitDirectorPosition;
	}

	public void setSearchOrgUnitHigherOrgUnit(String searchOrgUnitHigherOrgUnit) {
		this.searchOrgUnitHigherOrgUnit = searchOrgUnitHigherOrgUnit;
	}

	public void setSearchOrgUnitName(String searchOrgUnitName) {
		this.searchOrgUnitName = searchOrgUnitName;
	}

	public void setSearchOrgUnitHigherOrgUnitSymbol(
			String searchOrgUnitHigherOrgUnitSymbol) {
		this.searchOrgUnitHigherOrgUnitSymbol = searchOrgUnitHigherOrgUnitSymbol;
	}
	public void setSearchOrgUnitDirectorPositionSymbol(
			String searchOrgUnitDirectorPositionSymbol) {
		this.searchOrgUnitDirectorPositionSymbol = searchOrgUnitDirectorPositionSymbol;
	}
}
