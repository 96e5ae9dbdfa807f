/*
 * Holds the settings for one directory domain connection: server address and port, bind user and
 * password, search base, username template, a spnego value, a set of attribute-mapping strings and
 * two transport flags. The bind password is kept in encrypted form. The eight-argument
 * constructor, which the six-argument one delegates to, runs the given plain password through
 * DesEncrypter.encrypt. The id-taking constructor and setDomainUserPassword store the value
 * unchanged. getDecryptedPassword reverses the encryption on whatever value is stored. No
 * constructor sets the mapping fields or the flags, so they stay null until their setters are
 * called.
 */
package com.talrarex.database;

import com.talrarex.security.DesEncrypter;

public class DomainTable {
	private Long id;
	private String domainName;
	private String domainServerAdres;
	private Long domainServerPort;
	private String domainUser;
	private String domainUserPassword;
	private String domainBaseSearch;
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
	 * Boxed Booleans stay null until their setters are called, so unboxing getLdapOverSsl or
	 * getStartTLS directly can throw NullPointerException.
	 */
	private Boolean ldapOverSsl;
	private Boolean startTLS;
	
	public DomainTable(){}
	
	public DomainTable(final String domainName, final String domainServerAdres, final Long domainServerPort,
			final String domainUser, final String domainUserPassword, final String domainBaseSearch) {
		// Leaves usernameTemplate and domainSpnego null, but the password is still encrypted by
		// the delegated constructor.
		this(domainName, domainServerAdres, domainServerPort, domainUser, domainUserPassword, domainBaseSearch, null, null);
	}

	public DomainTable(final String domainName, final String domainServerAdres, final Long domainServerPort,
			final String domainUser, final String domainUserPassword, final String domainBaseSearch,
			final String usernameTemplate, final String domainSpnego) {
		// A new DesEncrypter is created for each construction, and encrypt and decrypt each use
		// their own instance.
		DesEncrypter d = new DesEncrypter();
		this.domainName = domainName;
		this.domainServerAdres = domainServerAdres;
		this.domainServerPort = domainServerPort;
		this.domainUser = domainUser;
		// The stored field and getDomainUserPassword hold the encrypted form, and only
		// getDecryptedPassword returns the plain text.
		this.domainUserPassword = d.encrypt(domainUserPassword);
		this.domainBaseSearch = domainBaseSearch;
		this.usernameTemplate = usernameTemplate;
		this.domainSpnego = domainSpnego;
	}
	/**
	 * Long.parseLong throws NumberFormatException for a null or non-numeric id. The password is
	 * stored exactly as passed, so getDecryptedPassword only gives a usable result if that value
	 * is already in encrypted form.
	 */
	public DomainTable(String id, String domainName, String domainServerAdres,
			Long domainServerPort, String domainUser, String domainUserPassword,
			String domainBaseSearch, String usernameTemplate, String domainSpnego) {
		super();
		this.id = Long.parseLong(id);
		this.domainName = domainName;
		this.domainServerAdres = domainServerAdres;
		this.domainServerPort = domainServerPort;
		this.domainUser = domainUser;
		this.domainUserPassword = domainUserPassword;
		this.domainBaseSearch = domainBaseSearch;
		this.usernameTemplate = usernameTemplate;
		this.domainSpnego = domainSpnego;
	}
	
	/**
	 * Decrypts the current field value, whether it was set by a constructor or by
	 * setDomainUserPassword.
	 */
	public String getDecryptedPassword() {
		DesEncrypter d = new DesEncrypter();
		return d.decrypt(this.domainUserPassword);
	}


	
	
	
	public void setId(final Long id) {
		this.id = id;
	}
	public void setDomainName(final String domainName) {
		this.domainName = domainName;
	}
	public void setDomainServerAdres(final String domainServerAdres) {
		this.domainServerAdres = domainServerAdres;
	}
	public void setDomainServerPort(final Long domainServerPort) {
		this.domainServerPort = domainServerPort;
	}
	public void setDomainUser(final String domainUser) {
		this.domainUser = domainUser;
	}
	/**
	 * Stores the value without encrypting it, unlike the eight-argument constructor.
	 */
	public void setDomainUserPassword(final String domainUserPassword) {
		this.domainUserPassword = domainUserPassword;
	}
	public void setDomainBaseSearch(final String domainBaseSearch) {
		this.domainBaseSearch = domainBaseSearch;
	}
	public void setUsernameTemplate(final String usernameTemplate) {
		this.usernameTemplate = usernameTemplate;
	}
	public void setDomainSpnego(final String domainSpnego) {
		this.domainSpnego = domainSpnego;
	}
	
	
	public void setUsernameMapping(final String usernameMapping) {
		this.usernameMapping = usernameMapping;
	}
	public void setFirstnameMapping(final String firstnameMapping) {
		this.firstnameMapping = firstnameMapping;
	}
	public void setLastnameMapping(final String lastnameMapping) {
		this.lastnameMapping = lastnameMapping;
	}
	public void setEmailMapping(final String emailMapping) {
		this.emailMapping = emailMapping;
	}
	public void setMemberMapping(final String memberMapping) {
		this.memberMapping = memberMapping;
	}
	public void setMemberOfMapping(final String memberOfMapping) {
		this.memberOfMapping = memberOfMapping;
	}
	public void setUserAttributeMapping(final String userAttributeMapping) {
		this.userAttributeMapping = userAttributeMapping;
	}
	public void setGroupAttributeMapping(final String groupAttributeMapping) {
		this.groupAttributeMapping = groupAttributeMapping;
	}
	public void setNumberMapping(final String numberMapping) {
		this.numberMapping = numberMapping;
	}
	public void setLdapOverSsl(final Boolean ldapOverSsl) {
		this.ldapOverSsl = ldapOverSsl;
	}
	public void setStartTLS(final Boolean startTLS) {
		this.startTLS = startTLS;
	}
	public Long getId() {
		return id;
	}
	public String getDomainName() {
		return domainName;
	}
	public String getDomainServerAdres() {
		return domainServerAdres;
	}
	public Long getDomainServerPort() {
		return domainServerPort;
	}
	public String getDomainUser() {
		return domainUser;
	}
	public String getDomainUserPassword() {
		return domainUserPassword;
	}
	public String getDomainBaseSearch() {
		return domainBaseSearch;
	}
	public String getUsernameTemplate() {
		return usernameTemplate;
	}
	public String getDomainSpnego() {
		return domainSpnego;
	}
	
	public String getUsernameMapping() {
		return usernameMapping;
	}
	public String getFirstnameMapping() {
		return firstnameMapping;
	}
	public String getLastnameMapping() {
		return lastnameMapping;
	}
	public String getEmailMapping() {
		return emailMapping;
	}
	public String getMemberMapping() {
		return memberMapping;
	}
	public String getMemberOfMapping() {
		return memberOfMapping;
	}
	public String getUserAttributeMapping() {
		return userAttributeMapping;
	}
	public String getGroupAttributeMapping() {
		return groupAttributeMapping;
	}
	public String getNumberMapping() {
		return numberMapping;
	}
	public Boolean getLdapOverSsl() {
		return ldapOverSsl;
	}
	public Boolean getStartTLS() {
		return startTLS;
	}
}
