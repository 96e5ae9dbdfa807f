/*
 * Carries the criteria of a position search between the request and the action: Struts fills each
 * text field through its setter, validate reports no errors and reset keeps earlier values, and
 * the action reads the criteria back through the getters. Only the role id has a typed view,
 * getSearchPositionRoleIdLong, which turns the text into a Long or null.
 */
package com.talrarex.struts.form;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.springframework.util.StringUtils;

/*
 * Klasa opisuj¹ca pola formularza strony JSP s³u¿¹cego do wyszukiwania stanowisk
*/

public class SearchPositionForm extends ActionForm{
	
	/**
	 * Every criterion is held exactly as submitted, without trimming or conversion; a field absent
	 * from the request stays null on a new instance.
	 */
	private String searchPositionHigherPosition;
	private String searchPositionHigherPositionSymbol;
	private String searchPositionSymbol;
	private String searchPositionOrganizationalUnit;
	private String searchPositionOrganizationalUnitSymbol;
	private String searchPositionName;
	private String searchPositionRoleName;
	/**
	 * Held as text; its numeric value comes only from getSearchPositionRoleIdLong.
	 */
	private String searchPositionRoleId;
	private String searchPositionUserId;
	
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
		// Returning null tells Struts that validation found nothing, so every submitted search
		// goes on to the action.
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

	/**
	 * Yields null when the role id is null, empty or only whitespace, otherwise parses it as a
	 * decimal Long: "42" gives 42L, while " 42" passes the text check but is not trimmed, so
	 * Long.valueOf throws NumberFormatException, as it does for "abc".
	 */
	public Long getSearchPositionRoleIdLong() {
		if(!StringUtils.hasText(searchPositionRoleId)){
			return null;
		}
		// A value beyond the range of long, such as one of 20 digits, also ends in
		// NumberFormatException.
		return Long.valueOf(searchPositionRoleId);
	}
	
	public String getSearchPositionHigherPosition() {
		return searchPositionHigherPosition;
	}

	public void setSearchPositionHigherPosition(String searchPositionHigherPosition) {
		this.searchPositionHigherPosition = searchPositionHigherPosition;
	}

	public String getSearchPositionHigherPositionSymbol() {
		return searchPositionHigherPositionSymbol;
	}

	public void setSearchPositionHigherPositionSymbol(
			String searchPositionHigherPositionSymbol) {
		this.searchPositionHigherPositionSymbol = searchPositionHigherPositionSymbol;
	}

	public String getSearchPositionSymbol() {
		return searchPositionSymbol;
	}

	public void setSearchPositionSymbol(String searchPositionSymbol) {
		this.searchPositionSymbol = searchPositionSymbol;
	}

	public String getSearchPositionOrganizationalUnit() {
		return searchPositionOrganizationalUnit;
	}

	public void setSearchPositionOrganizationalUnit(
			String searchPositionOrganizationalUnit) {
		this.searchPositionOrganizationalUnit = searchPositionOrganizationalUnit;
	}

	public String getSearchPositionOrganizationalUnitSymbol() {
		return searchPositionOrganizationalUnitSymbol;
	}

	public void setSearchPositionOrganizationalUnitSymbol(
			String searchPositionOrganizationalUnitSymbol) {
		this.searchPositionOrganizationalUnitSymbol = searchPositionOrganizationalUnitSymbol;
	}

	public String getSearchPositionName() {
		return searchPositionName;
	}

	public void setSearchPositionName(String searchPositionName) {
		this.searchPositionName = searchPositionName;
	}

	public String getSearchPositionRoleName() {
		return searchPositionRoleName;
	}

	public void setSearchPositionRoleName(String searchPositionRoleName) {
		this.searchPositionRoleName = searchPositionRoleName;
	}

	public String getSearchPositionRoleId() {
		return searchPositionRoleId;
	}

	public void setSearchPositionRoleId(String searchPositionRoleId) {
		this.searchPositionRoleId = searchPositionRoleId;
	}

	public String getSearchPositionUserId() {
		return searchPositionUserId;
	}

	public void setSearchPositionUserId(String searchPositionUserId) {
		this.searchPositionUserId = searchPositionUserId;
	}
}
