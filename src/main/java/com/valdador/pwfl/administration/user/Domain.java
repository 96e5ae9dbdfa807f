/*
 * Maps a directory domain to pm_domain, with sequence-generated ids. It holds the server address
 * and port, the reading account, the search base, and the names of the attributes that carry each
 * piece of user data. The reading account's password is kept encrypted and is only decrypted on
 * request.
 */
package com.valdador.pwfl.administration.user;

import com.talrarex.security.DesEncrypter;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A directory (LDAP) domain that users log in through: its server, the account that reads it, where
 * to search, and which attributes hold the user's data.
 */
@Entity
@Table(name = "pm_domain")
@SequenceGenerator(name = "pm_domain_seq", sequenceName = "pm_domain_seq")
@Getter
@Setter
@NoArgsConstructor
public class Domain {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_domain_seq")
    private Long id;

    private String domainName;

    private String domainServerAdres;

    private Long domainServerPort;

    private String domainUser;

    /**
     * Holds the encrypted form; callers that need the plain password use getDecryptedPassword.
     */
    private String domainUserPassword;

    private String domainBaseSearch;

    private String usernameTemplate;

    private String usernameMapping;

    private String firstnameMapping;

    private String lastnameMapping;

    private String emailMapping;

    private String memberMapping;

    private String memberOfMapping;

    private String numberMapping;

    private String userAttributeMapping;

    private String groupAttributeMapping;

    private Boolean ldapOverSsl;

    /**
     * Unlike ldapOverSsl, this flag has only Lombok's getStartTLS, which returns null when the
     * flag is unset.
     */
    private Boolean startTLS;

    /**
     * A null flag counts as false, so a domain saved without it is treated as not using SSL.
     */
    public boolean isLdapOverSsl() {
        return Boolean.TRUE.equals(ldapOverSsl);
    }

    /**
     * Decrypts the stored value with a new DesEncrypter on every call; nothing is cached.
     */
    public String getDecryptedPassword() {
        return new DesEncrypter().decrypt(domainUserPassword);
    }
}
