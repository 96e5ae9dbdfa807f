/*
 * Holds the criteria of a position search as strings. These are the position's name and symbol,
 * its higher position and organizational unit (each also by symbol), a role by name and by id, a
 * user id, and further org-unit, role, package and process filters. Every getter returns its
 * stored string except getSearchPositionRoleIdLong, which turns the role id into a Long or null.
 * The blank check uses Spring's StringUtils.
 */
package com.talrarex.struts.form;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.springframework.util.StringUtils;

public class SearchPositionForm extends ActionForm {

	/**
	 * Returning null means Struts records no errors, so a non-numeric role id is not caught here
	 * and fails only later, in getSearchPositionRoleIdLong.
	 */
	@Override
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
		return null;
	}
	
	/**
	 * Nothing is cleared before Struts copies parameters in, so a criterion the request omits
	 * keeps the value this instance held before.
	 */
	@Override
    public void reset(ActionMapping mapping, HttpServletRequest request) {
	
    }
	//########################## get ##########################//
	
	public Long getSearchPositionRoleIdLong()
	{
		// Spring's hasText is false for null, an empty string and whitespace-only text, so "", "
		// " and an unset id all give null rather than an exception.
		if(!StringUtils.hasText(searchPositionRoleId))
			return null;
		// Any other text goes straight to Long.valueOf without trimming. "42" gives 42, but " 42",
		// "4x2" or a value beyond Long.MAX_VALUE such as "9223372036854775808" throws
		// NumberFormatException to the caller.
		return Long.valueOf(searchPositionRoleId);
	}
	
	public String getSearchPositionHigherPosition() {
		return searchPositionHigherPosition;
	}

	public String getSearchPositionHigherPositionSymbol() {
		return searchPositionHigherPositionSymbol;
	}

	public String getSearchPositionOrganizationalUnit() {
		return searchPositionOrganizationalUnit;
	}

	public String getSearchPositionOrganizationalUnitSymbol() {
		return searchPositionOrganizationalUnitSymbol;
	}

	public String getSearchPositionName() {
		return searchPositionName;
	}

	public String getSearchPositionSymbol() {
		return searchPositionSymbol;
	}

	public String getSearchPositionRoleName() {
		return searchPositionRoleName;
	}

	/**
	 * Returns the raw text; getSearchPositionRoleIdLong is the one place where the numeric
	 * conversion and the blank handling happen.
	 */
	public String getSearchPositionRoleId() {
		return searchPositionRoleId;
	}

	public String getSearchPositionUserId() {
		return searchPositionUserId;
	}

	public String getSearchOrgUnitName() {
		return searchOrgUnitName;
	}

	public String getSearchRoleName() {
		return searchRoleName;
	}

	public String getSearchPackageName() {
		return searchPackageName;
	}

	public String getSearchProcessName() {
		return searchProcessName;
	}

	public String getSearchOrgUnitSymbol() {
		return searchOrgUnitSymbol;
	}

	//########################## set ##########################//
	public void setSearchPositionHigherPosition(
			final String searchPositionHigherPosition) {
		this.searchPositionHigherPosition = searchPositionHigherPosition;
	}

	public void setSearchPositionHigherPositionSymbol(
			final String searchPositionHigherPositionSymbol) {
		this.searchPositionHigherPositionSymbol = searchPositionHigherPositionSymbol;
	}

	public void setSearchPositionOrganizationalUnit(
			final String searchPositionOrganizationalUnit) {
		this.searchPositionOrganizationalUnit = searchPositionOrganizationalUnit;
	}

	public void setSearchPositionOrganizationalUnitSymbol(
			final String searchPositionOrganizationalUnitSymbol) {
		this.searchPositionOrganizationalUnitSymbol = searchPositionOrganizationalUnitSymbol;
	}

	public void setSearchPositionName(
			final String searchPositionName) {
		this.searchPositionName = searchPositionName;
	}

	public void setSearchPositionSymbol(
			final String searchPositionSymbol) {
		this.searchPositionSymbol = searchPositionSymbol;
	}

	public void setSearchPositionRoleName(
			final String searchPositionRoleName) {
		this.searchPositionRoleName = searchPositionRoleName;
	}

	public void setSearchPositionRoleId(
			final String searchPositionRoleId) {
		this.searchPositionRoleId = searchPositionRoleId;
	}

	public void setSearchPositionUserId(
			final String searchPositionUserId) {
		this.searchPositionUserId = searchPositionUserId;
	}

	public void setSearchOrgUnitName(
			final String searchOrgUnitName) {
		this.searchOrgUnitName = searchOrgUnitName;
	}

	public void setSearchRoleName(
			final String searchRoleName) {
		this.searchRoleName = searchRoleName;
	}

	public void setSearchPackageName(
			final String searchPackageName) {
		this.searchPackageName = searchPackageName;
	}

	public void setSearchProcessName(
			final String searchProcessName) {
		this.searchProcessName = searchProcessName;
	}

	public void setSearchOrgUnitSymbol(
			final String searchOrgUnitSymbol) {
		this.searchOrgUnitSymbol = searchOrgUnitSymbol;
	}
	
	//########################## properites ##########################//
	private String searchPositionHigherPosition;
	private String searchPositionHigherPositionSymbol;
	private String searchPositionOrganizationalUnit;
	private String searchPositionOrganizationalUnitSymbol;
	private String searchPositionName;
	private String searchPositionSymbol;
	private String searchPositionRoleName;
	/**
	 * The only criterion with a numeric form; it is stored as entered and converted again on each
	 * call to getSearchPositionRoleIdLong, never cached.
	 */
	private String searchPositionRoleId;
	private String searchPositionUserId;
	private String searchOrgUnitName;
	private String searchRoleName;
	private String searchPackageName;
	private String searchProcessName;
	private String searchOrgUnitSymbol;
	
}
