/*
 * Carries the options of a user-import form: a search filter, a domain id, a group name and three
 * booleans chosen on the page. Struts fills them through the setters. validate reports no errors
 * and reset leaves every field unchanged.
 */
package com.talrarex.struts.form;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public class ImportUserForm extends ActionForm {

	/**
	 * Fixed because ActionForm is Serializable, which keeps the serialized form stable when the
	 * class changes.
	 */
	private static final long serialVersionUID = -4689388846551050726L;

	private String searchFilter;
	private String domainId;
	
	private String ldapUserGroupName;
	/**
	 * Primitive booleans, so they read false until set and can never be null. reset does not clear
	 * them.
	 */
	private boolean toDefaultGroup;
	private boolean toLDAPGroup;
	private boolean createGroup;

	public ActionErrors validate(ActionMapping mapping,
			HttpServletRequest request) {
		return null;
	}

	public void reset(ActionMapping mapping, HttpServletRequest request) {
	}

	public String getSearchFilter() {
		return searchFilter;
	}

	public void setSearchFilter(String searchFilter) {
		this.searchFilter = searchFilter;
	}

	public String getDomainId() {
		return domainId;
	}

	public void setDomainId(String domainId) {
		this.domainId = domainId;
	}

	public String getLdapUserGroupName() {
		return ldapUserGroupName;
	}

	public void setLdapUserGroupName(String ldapUserGroupName) {
		this.ldapUserGroupName = ldapUserGroupName;
	}

	public boolean isToDefaultGroup() {
		return toDefaultGroup;
	}

	public void setToDefaultGroup(boolean toDefaultGroup) {
		this.toDefaultGroup = toDefaultGroup;
	}

	public boolean isToLDAPGroup() {
		return toLDAPGroup;
	}

	public void setToLDAPGroup(boolean toLDAPGroup) {
		this.toLDAPGroup = toLDAPGroup;
	}

	public boolean isCreateGroup() {
		return createGroup;
	}

	public void setCreateGroup(boolean createGroup) {
		this.createGroup = createGroup;
	}
}
