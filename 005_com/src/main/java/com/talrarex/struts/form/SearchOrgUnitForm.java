/*
 * Holds the text of an organizational-unit search as plain strings: a unit's symbol and name, its
 * director position and its higher unit, each of the last two with a separate symbol field. Struts
 * fills the fields through the setters, and the getters return them unchanged, with no parsing,
 * trimming or checking. validate returns null, which Struts treats as no errors, and reset clears
 * nothing.
 */
package com.talrarex.struts.form;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public class SearchOrgUnitForm extends ActionForm {

	/**
	 * Returning null rather than an ActionErrors object means every submission passes form
	 * validation, whatever the fields hold.
	 */
	@Override
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
		return null;
	}
	
	/**
	 * Struts calls reset before it copies request parameters in, and this body is empty, so a
	 * field the request leaves out keeps whatever value this instance already held.
	 */
	@Override
    public void reset(ActionMapping mapping, HttpServletRequest request) {
	
    }
	
	//################# get ###################//
	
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
	
	public String getSearchOrgUnitHigherOrgUnitSymbol() {
		return searchOrgUnitHigherOrgUnitSymbol;
	}
	
	public String getSearchOrgUnitDirectorPositionSymbol() {
		return searchOrgUnitDirectorPositionSymbol;
	}
	//################# set ###################//
	public void setSearchOrgUnitSymbol(
			final String searchOrgUnitSymbol) {
		this.searchOrgUnitSymbol = searchOrgUnitSymbol;
	}

	public void setSearchOrgUnitDirectorPosition(
			final String searchOrgUnitDirectorPosition) {
		this.searchOrgUnitDirectorPosition = searchOrgUnitDirectorPosition;
	}

	public void setSearchOrgUnitHigherOrgUnit(
			final String searchOrgUnitHigherOrgUnit) {
		this.searchOrgUnitHigherOrgUnit = searchOrgUnitHigherOrgUnit;
	}

	public void setSearchOrgUnitName(
			final String searchOrgUnitName) {
		this.searchOrgUnitName = searchOrgUnitName;
	}
	
	public void setSearchOrgUnitHigherOrgUnitSymbol(
			final String searchOrgUnitHigherOrgUnitSymbol) {
		this.searchOrgUnitHigherOrgUnitSymbol = searchOrgUnitHigherOrgUnitSymbol;
	}
	
	public void setSearchOrgUnitDirectorPositionSymbol(
			final String searchOrgUnitDirectorPositionSymbol) {
		this.searchOrgUnitDirectorPositionSymbol = searchOrgUnitDirectorPositionSymbol;
	}
	//################# properites ###################//
	private String searchOrgUnitSymbol;
	private String searchOrgUnitDirectorPosition;
	private String searchOrgUnitHigherOrgUnit;
	private String searchOrgUnitName;
	private String searchOrgUnitHigherOrgUnitSymbol;
	private String searchOrgUnitDirectorPositionSymbol;
}
