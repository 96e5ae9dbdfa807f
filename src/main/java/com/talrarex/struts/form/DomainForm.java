/*
 * Carries the settings of one LDAP domain as entered in a form: connection data (server, port,
 * base search, bind user, and password with its confirmation), attribute-name mappings for users
 * and groups, and the SSL and StartTLS switches. All values are stored as strings except the two
 * switches, which are Boolean wrappers. The setters and getters only store and return. The one
 * real check is validateSelectedFields, which a caller must invoke itself, since validate returns
 * null and never calls it.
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
	 * Returns null, so Struts reports no errors, and none of the rules in validateSelectedFields
	 * are applied at this point.
	 */
	@Override
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
		
		
		return null;
	
	}
	
	/**
	 * Nothing is cleared before population, so ldapOverSsl and startTLS are not set to false here;
	 * when the request omits them they keep their earlier value, which is null on a new instance.
	 */
	@Override
    public void reset(ActionMapping mapping, HttpServletRequest request) {
	
    }

	/**
	 * Checks three things in order and stops at the first failure. The password must equal its
	 * confirmation, the port must be non-blank and parseable as a Long according to
	 * Tools.isParseableToType, and the username template must pass LDAPManager.validateTemplate,
	 * whose answer becomes the result. The password must not be null here, since equals is called
	 * on it, while a null confirmation simply fails the match.
	 */
	public boolean validateSelectedFields() {
		
		if ( !getDomainUserPassword().equals(getDomainConfUserPassword()) ) {
			
			return false;
			
		} else if ( StringUtils.isBlank(getDomainServerPort()) ||
				!Tools.isParseableToType(getDomainServerPort(), Long.class) ) {
			
			// isBlank is tested first, so a null, empty or whitespace-only port fails before
			// Tools.isParseableToType is ever asked about it.
			return false;
			
		} else {
			
			// Reached only when both the password and the port pass, so the template is never
			// checked on a form that already fails on those.
			return LDAPManager.validateTemplate(getUsernameTemplate());
		
		}
		
	}
	
	public void setDomainUserPassword(final String domainUserPassword) {
		this.domainUserPassword = domainUserPassword;
	}
	
	public void setDomainConfUserPassword(final String domainConfUserPassword) {
		this.domainConfUserPassword = domainConfUserPassword;
	}
	
	public void setDomainBaseSearch(final String domainBaseSearch) {
		this.domainBaseSearch = domainBaseSearch;
	}
	
	public void setDomainName(final String domainName) {
		this.domainName = domainName;
	}
	
	public void setDomainUser(final String domainUser) {
		this.domainUser = domainUser;
	}
	
	public void setDomainServerPort(final String domainServerPort) {
		this.domainServerPort = domainServerPort;
	}
	
	public void setDomainServer(
			final String domainServer) {
		
		this.domainServer = domainServer;
		
	}
	
	public void setDomainId(final String domainId) {
		
		this.domainId = domainId;
		
	}

	public void setUsernameTemplate(final String usernameTemplate) {
		
		this.usernameTemplate = usernameTemplate;
		
	}

	public void setDomainSpnego(final String domainSpnego) {
		this.domainSpnego = domainSpnego;
	}
	
	public String getDomainUserPassword() {
		
		return domainUserPassword;
	
	}
	
	public String getDomainConfUserPassword() {
	
		return domainConfUserPassword;
	
	}
	
	public String getDomainBaseSearch() {
	
		return domainBaseSearch;
	
	}
	
	public String getDomainName() {
	
		return domainName;
	
	}
	
	public String getDomainUser() {
	
		return domainUser;
	
	}
	
	public String getDomainServerPort() {
	
		return domainServerPort;
	
	}
	
	public String getDomainServer() {
	
		return domainServer;
	
	}
	
	public String getDomainId() {
		
		return domainId;
		
	}

	public String getUsernameTemplate() {
		
		return usernameTemplate;
		
	}

	public String getDomainSpnego() {
		
		return domainSpnego;
		
	}

	public void setUsernameMapping(String usernameMapping)
	{
		this.usernameMapping = usernameMapping;
	}
	public void setFirstnameMapping(String firstnameMapping)
	{
		this.firstnameMapping = firstnameMapping;
	}
	public void setLastnameMapping(String lastnameMapping)
	{
		this.lastnameMapping = lastnameMapping;
	}
	public void setEmailMapping(String emailMapping)
	{
		this.emailMapping = emailMapping;
	}
	public void setMemberMapping(String memberMapping)
	{
		this.memberMapping = memberMapping;
	}
	public void setMemberOfMapping(String memberOfMapping)
	{
		this.memberOfMapping = memberOfMapping;
	}
	public void setUserAttributeMapping(String userAttributeMapping)
	{
		this.userAttributeMapping = userAttributeMapping;
	}
	
	public void setGroupAttributeMapping(String groupAttributeMapping)
	{
		this.groupAttributeMapping = groupAttributeMapping;
	}
	
	public void setNumberMapping(String numberMapping)
	{
		this.numberMapping = numberMapping;
	}
	
	public String getUsernameMapping() 
	{
		return usernameMapping;
	}
	
	public String getFirstnameMapping() 
	{
		return firstnameMapping;
	}
	
	public String getLastnameMapping() 
	{
		return lastnameMapping;
	}
	
	public String getEmailMapping() 
	{
		return emailMapping;
	}
	
	public String getMemberMapping() 
	{
		return memberMapping;
	}
	
	public String getMemberOfMapping() 
	{
		return memberOfMapping;
	}
	
	public String getUserAttributeMapping() 
	{
		return userAttributeMapping;
	}
	
	public String getGroupAttributeMapping() 
	{
		return groupAttributeMapping;
	}
	
	public String getNumberMapping() 
	{
		return numberMapping;
	}
	
	public void setLdapOverSsl(final Boolean ldapOverSsl) 
	{
		this.ldapOverSsl = ldapOverSsl;
	}
	
	public void setStartTLS(final Boolean startTLS) 
	{
		this.startTLS = startTLS;
	}
	
	public Boolean getLdapOverSsl() 
	{
		return ldapOverSsl;
	}
	
	public Boolean getStartTLS() 
	{
		return startTLS;
	}
	
	//############ properties ##############//

	private String domainUserPassword;
	private String domainConfUserPassword;
	private String domainBaseSearch;
	private String domainName;
	private String domainUser;
	/**
	 * Kept as text, and nothing in this class converts it to a number; validateSelectedFields is
	 * the only place it must be non-blank and parseable as a Long.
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
	private String userAttributeMapping; 
	private String groupAttributeMapping; 
	private String numberMapping;
	/**
	 * Boxed rather than primitive, so null is a third possible state next to true and false, and a
	 * caller that unboxes it must handle null.
	 */
	private Boolean ldapOverSsl;
	private Boolean startTLS;		
}
