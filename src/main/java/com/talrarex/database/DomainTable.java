/*
 * Holds the settings for one directory domain: server address and port, bind user and password,
 * search base, a username template, a Spnego name, an SSL flag and the attribute names used to map
 * user data. The password is kept encrypted. The six- and eight-argument constructors pass it
 * through DesEncrypter.encrypt, and getDecryptedPassword reverses that with decrypt. The
 * constructor taking a string id, and setDomainUserPassword, store the password exactly as given.
 * Each mapping getter falls back to a fixed attribute name when its field is null or empty.
 */
package com.talrarex.database;

import com.talrarex.security.DesEncrypter;

import org.apache.commons.lang3.StringUtils;

/**
 * Obiektrelacyjnydanychtabeliplusmpm_domains
 */
public class DomainTable {

	/**
	 * Id
	 */
	private Long id;

	/**
	 * Nazwa domeny
	 */
	private String domainName;

	/**
	 * Adres serwera domeny
	 */
	private String domainServerAdres;

	/**
	 * Port serwera
	 */
	private Long domainServerPort;

	/**
	 * Nazwa użytkownika domeny
	 */
	private String domainUser;

	/**
	 * Hasło użytkownika
	 */
	private String domainUserPassword;

	/**
	 * BaseSearch dla ographicznejdomeny
	 */
	private String domainBaseSearch;

	/**
	 * Szablon określający sposób sformatowania wprowadzanego identyfikatora na login do systemu
	 */
	private String usernameTemplate;

	/**
	 * Nazwa domeny Spnego
	 */
	private String domainSpnego;
	
	/**
	 * Attribute-name overrides. Each is read through a getter that substitutes a default name when
	 * the field is null or empty. No constructor sets them, so a new object reports all the
	 * defaults.
	 */
	private String usernameMapping;

	private String firstnameMapping;

	private String lastnameMapping;

	private String emailMapping;

	private String memberMapping;

	private String memberOfMapping;

	private String numberMapping;

	/**
	 * Unlike the mapping fields, this flag has no default and stays null until setLdapOverSsl is
	 * called.
	 */
	private Boolean ldapOverSsl;
	
	/**
	 * Konstruktor domyślny
	 */
	public DomainTable() {
	}

	/**
	 * Delegates with a null template and a null Spnego name, so the password is still encrypted by
	 * the eight-argument constructor.
	 */
	public DomainTable(String domainName, String domainServerAdres,
			Long domainServerPort, String domainUser,
			String domainUserPassword, String domainBaseSearch) {
		this(domainName, domainServerAdres, domainServerPort, domainUser,
				domainUserPassword, domainBaseSearch, null, null);
	}

	/**
	 * Stores every value as given except the password, which is encrypted. The id and the mapping
	 * fields stay null.
	 */
	public DomainTable(String domainName, String domainServerAdres,
			Long domainServerPort, String domainUser,
			String domainUserPassword, String domainBaseSearch,
			String usernameTemplate, String domainSpnego) {

		DesEncrypter d = new DesEncrypter();
		this.domainName = domainName;
		this.domainServerAdres = domainServerAdres;
		this.domainServerPort = domainServerPort;
		this.domainUser = domainUser;
		// The field holds the encrypted form, and getDomainUserPassword returns that form
		// unchanged.
		this.domainUserPassword = d.encrypt(domainUserPassword);
		this.domainBaseSearch = domainBaseSearch;
		this.usernameTemplate = usernameTemplate;
		this.domainSpnego = domainSpnego;
	}

    /**
     * Rebuilds a record from stored values. The id string is parsed, and the password is kept
     * exactly as passed, with no encryption. It must therefore already be in encrypted form for
     * getDecryptedPassword to return the plain text.
     */
    public DomainTable( String id, String domainName, String domainServerAdres, 
                                Long domainServerPort, String domainUser, String domainUserPassword, 
                                String domainBaseSearch, String usernameTemplate, String domainSpnego ) {

        // Long.parseLong throws NumberFormatException for null, empty or non-numeric input such as
        // "12a", so no object is built with an unparsable id.
        this.id = Long.parseLong( id );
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
	 * Metoda zwracająca zdeszyfrowane hasło
	 * @return deszyfrowane hasło
	 */
	public String getDecryptedPassword(){
		// Decrypts whatever the field holds. It yields the plain password only if the field was
		// filled by an encrypting constructor or set to an already encrypted value.
		DesEncrypter d = new DesEncrypter();
		return d.decrypt(this.domainUserPassword);
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getDomainName() {
		return domainName;
	}

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	public String getDomainServerAdres() {
		return domainServerAdres;
	}

	public void setDomainServerAdres(String domainServerAdres) {
		this.domainServerAdres = domainServerAdres;
	}

	public Long getDomainServerPort() {
		return domainServerPort;
	}

	public void setDomainServerPort(Long domainServerPort) {
		this.domainServerPort = domainServerPort;
	}

	public String getDomainUser() {
		return domainUser;
	}

	public void setDomainUser(String domainUser) {
		this.domainUser = domainUser;
	}

	public String getDomainUserPassword() {
		return domainUserPassword;
	}

	/**
	 * Stores the value unchanged, unlike the encrypting constructors, so the encrypted form is
	 * expected here.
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

	public String getUsernameTemplate() {
		return this.usernameTemplate;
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

	public Boolean getLdapOverSsl() {
		return ldapOverSsl;
	}

	public void setLdapOverSsl(Boolean ldapOverSsl) {
		this.ldapOverSsl = ldapOverSsl;
	}

	/**
	 * StringUtils.isEmpty treats both null and "" as empty, so both return sAMAccountName. A blank
	 * such as " " is not empty and is returned as is.
	 */
	public String getUsernameMapping() {
		return StringUtils.isEmpty(this.usernameMapping) ? "sAMAccountName" : this.usernameMapping;
	}

	public void setUsernameMapping( String usernameMapping ) {
		this.usernameMapping = usernameMapping;
	}

	public String getFirstnameMapping() {
		return StringUtils.isEmpty(this.firstnameMapping) ? "givenname" : this.firstnameMapping;
	}

	public void setFirstnameMapping( String firstnameMapping ) {
		this.firstnameMapping = firstnameMapping;
	}

	public String getLastnameMapping() {
		return StringUtils.isEmpty(this.lastnameMapping) ? "sn" : this.lastnameMapping;
	}

	public void setLastnameMapping( String lastnameMapping ) {
		this.lastnameMapping = lastnameMapping;
	}

	public String getEmailMapping() {
		return StringUtils.isEmpty(this.emailMapping) ? "mail" : this.emailMapping;
	}

	public void setEmailMapping( String emailMapping ) {
		this.emailMapping = emailMapping;
	}

	public String getMemberMapping() {
		return StringUtils.isEmpty(this.memberMapping) ? "member" : this.memberMapping;
	}

	public void setMemberMapping( String memberMapping ) {
		this.memberMapping = memberMapping;
	}

	public String getMemberOfMapping() {
		return StringUtils.isEmpty(this.memberOfMapping) ? "memberOf" : this.memberOfMapping;
	}

	public void setMemberOfMapping( String memberOfMapping ) {
		this.memberOfMapping = memberOfMapping;
	}

	/**
	 * Example: with numberMapping unset this returns physicalDeliveryOfficeName, and after
	 * setNumberMapping("ipPhone") it returns ipPhone.
	 */
	public String getNumberMapping() {
		return StringUtils.isEmpty(this.numberMapping) ? "physicalDeliveryOfficeName" : this.numberMapping;
	}

	public void setNumberMapping( String numberMapping ) {
		this.numberMapping = numberMapping;
	}

}
