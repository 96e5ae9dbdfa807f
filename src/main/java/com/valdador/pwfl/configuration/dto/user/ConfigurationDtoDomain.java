/*
 * Carries the settings of one LDAP domain: server address and port, base search, a bind user with
 * password, SSL and StartTLS flags, and which directory attributes fill each user field.
 */
package com.valdador.pwfl.configuration.dto.user;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * An LDAP domain that users sign in with.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoDomain extends ConfigurationDtoConfigObject {

    private String domainName;
    private String domainServerAddress;
    /**
     * The port and the SSL and StartTLS flags are boxed, so each may be null when it is not set.
     */
    private Long domainServerPort;
    private String domainBaseSearch;
    private String domainUser;
    private String domainUserPassword;
    private Boolean ldapOverSsl;
    private Boolean startTLS;
    private String usernameTemplate;
    private String usernameMapping;
    private String firstnameMapping;
    private String lastnameMapping;
    private String emailMapping;
    private String numberMapping;
    private String memberMapping;
    private String memberOfMapping;
    private String userAttributeMapping;
    private String groupAttributeMapping;

    /**
     * Passes the domain name to the parent constructor and keeps it here.
     */
    public ConfigurationDtoDomain(String domainName) {
        super(domainName);
        this.domainName = domainName;
    }
}
