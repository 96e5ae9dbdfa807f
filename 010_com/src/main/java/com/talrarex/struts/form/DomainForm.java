/*
 * Holds the directory-domain connection and attribute-mapping settings from a Struts form as plain
 * string properties, which Struts fills through the setters. Struts-level validation does nothing,
 * because validate returns null. Checking is left to validateSelectedFields, which a caller must
 * invoke itself once the form is populated. That method compares the password with its
 * confirmation, requires a numeric port, and hands the username template to LDAPManager for its
 * own check.
 */
package com.talrarex.struts.form;

import com.talrarex.ldap.LDAPManager;
import com.talrarex.util.Tools;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public class DomainForm extends ActionForm {
	
	/**
	 * Only its equality to domainConfUserPassword is checked, in validateSelectedFields.
	 */
	private String domainUserPassword;
	
	private String domainConfUserPassword;
		
	private String domainBaseSearch;
	
	private String domainName;

	private String domainUser;
	
	/**
	 * Kept as the text the user typed. validateSelectedFields is where it must be non-blank and
	 * parseable as a Long.
	 */
	private String domainServerPort;
	
	private String domainServer;
	
	private String domainId;
	
	private String usernameTemplate;
	
    private String domainSpnego;
	
	private String usernameMapping;
	
	private String firstnameMapping;
	
	private String lastnameMapping;

	private String emailMapping;

	private String memberMapping;

	private String memberOfMapping;
	
	private String numberMapping;
	
	/**
	 * Returning null tells Struts there are no errors, so a populated form always goes on to the
	 * action unchecked.
	 */
	@Override
	public ActionErrors validate(ActionMapping mapping,
			HttpServletRequest request) {
		return null;
	}
	
	/**
	 * Returns false at the first rule that fails and true only when all three pass, checked in
	 * this order: password match, then port, then username template. Example: passwords "a" and
	 * "a" with port " " fail at the isBlank test, and the template is never checked.
	 */
	public boolean validateSelectedFields( ) {
		
		// The password must not be null when this runs, because equals is called on it. A null
		// confirmation simply makes the match fail.
		if(!this.getDomainUserPassword().equals(this.getDomainConfUserPassword()))
		{
			return false;
		}

		// isBlank runs first, so an empty or whitespace-only port is rejected before the parse
		// check sees it.
		if(StringUtils.isBlank(this.getDomainServerPort()) ||
				!Tools.isParseableToType(this.getDomainServerPort(), Long.class))
		{
			return false;
		}
		
		// Whatever rule LDAPManager applies to the template decides the last step. This form adds
		// no rule of its own.
		if(!LDAPManager.validateTemplate(this.getUsernameTemplate()))
		{
			return false;
		}
		
		return true;

	}

	/**
	 * Does nothing, so Struts population overwrites only the properties that arrive in the
	 * request.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
	}

	public String getDomainUserPassword() {
		return domainUserPassword;
	}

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
