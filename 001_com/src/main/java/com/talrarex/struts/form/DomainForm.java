/*
 * Struts form bean that carries one LDAP domain server's settings between the domain pages and
 * AddDomainAction and ChangeDomainAction. It holds connection data (server, port, user, password
 * and its confirmation, base search), a username template, a SPNEGO value, an id and attribute
 * mappings. Every value is a String, the port included, and it is checked only when an action
 * turns it into a Long. reset has an empty body, so a field absent from a request keeps whatever
 * this instance held before. Cross-field checks such as password confirmation live in the actions,
 * not in validate.
 */
package com.talrarex.struts.form;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public class DomainForm extends ActionForm {

	// fields 
	private String domainUserPassword;
	/**
	 * The actions compare this to domainUserPassword and reject the request when they differ.
	 */
	private String domainConfUserPassword;
	private String domainBaseSearch;
	private String domainName;
	private String domainUser;
	/**
	 * Kept as text; both actions require Tools.isParseableToType(..., Long.class) before calling
	 * new Long on it, and AddDomainAction also rejects it when null or empty.
	 */
	private String domainServerPort;
	private String domainServer;
	/**
	 * Read only by ChangeDomainAction, which loads the stored row with it and passes it into the
	 * rebuilt DomainTable; AddDomainAction ignores it.
	 */
	private String domainId;
	/**
	 * AddDomainAction accepts the form only when LDAPManager.validateTemplate returns true for
	 * this value.
	 */
	private String usernameTemplate;
	/**
	 * Passed unchanged as a String into the DomainTable constructor by both actions.
	 */
	private String domainSpnego;
	/**
	 * This and the following mapping fields are copied one-to-one onto the matching DomainTable
	 * setters by both actions.
	 */
	private String usernameMapping;
	private String firstnameMapping;
	private String lastnameMapping;
	private String emailMapping;
	private String memberMapping;
	private String memberOfMapping;
	private String numberMapping;

	// reset form
	public void reset(ActionMapping mapping, HttpServletRequest request) {
	}

	/**
	 * Returning null tells Struts there are no errors, so every submission reaches the action.
	 */
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
		ActionErrors errors = null;
		return errors;
	}

	// get fields
	
	public String getDomainUserPassword() {
		return domainUserPassword;
	}

	/**
	 * In ChangeDomainAction a blank value here means the stored password is kept, while a
	 * non-blank value is encrypted before saving.
	 */
	public void setDomainUserPassword(String domainUserPassword) {
		this.domainUserPassword = domainUserPassword;
	}

	public String getDomainBaseSearch() {
		return domainBaseSearch;
	}

	public void setDomainBaseSearch(String domainBaseSearch) {
		this.domainBaseSearch = domainBaseSearch;
	}

	public String getDomainName() {
		return domainName;
	}

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	public String getDomainUser() {
		return domainUser;
	}

	public void setDomainUser(String domainUser) {
		this.domainUser = domainUser;
	}

	public String getDomainServerPort() {
		return domainServerPort;
	}

	public void setDomainServerPort(String domainServerPort) {
		this.domainServerPort = domainServerPort;
	}

	public String getDomainServer() {
		return domainServer;
	}

	public void setDomainServer(String domainServer) {
		this.domainServer = domainServer;
	}

	public String getDomainConfUserPassword() {
		return domainConfUserPassword;
	}

	public void setDomainConfUserPassword(String domainConfUserPassword) {
		this.domainConfUserPassword = domainConfUserPassword;
	}

	public String getDomainId() {
		return domainId;
	}

	public void setDomainId(String domainId) {
		this.domainId = domainId;
	}

	public String getUsernameTemplate() {
		return usernameTemplate;
	}

	public void setUsernameTemplate(String usernameTemplate) {
		this.usernameTemplate = usernameTemplate;
	}

	public String getDomainSpnego() {
		return domainSpnego;
	}

	public void setDomainSpnego(String domainSpnego) {
		this.domainSpnego = domainSpnego;
	}

	public String getUsernameMapping() {
		return usernameMapping;
	}

	public void setUsernameMapping(String usernameMapping) {
		this.usernameMapping = usernameMapping;
	}

	public String getFirstnameMapping() {
		return firstnameMapping;
	}

	public void setFirstnameMapping(String firstnameMapping) {
		this.firstnameMapping = firstnameMapping;
	}

	public String getLastnameMapping() {
		return lastnameMapping;
	}

	public void setLastnameMapping(String lastnameMapping) {
		this.lastnameMapping = lastnameMapping;
	}

	public String getEmailMapping() {
		return emailMapping;
	}

	public void setEmailMapping(String emailMapping) {
		this.emailMapping = emailMapping;
	}

	public String getMemberMapping() {
		return memberMapping;
	}

	public void setMemberMapping(String memberMapping) {
		this.memberMapping = memberMapping;
	}

	public String getMemberOfMapping() {
		return memberOfMapping;
	}

	public void setMemberOfMapping(String memberOfMapping) {
		this.memberOfMapping = memberOfMapping;
	}

	public String getNumberMapping() {
		return numberMapping;
	}

	public void setNumberMapping(String numberMapping) {
		this.numberMapping = numberMapping;
	}

}
