/*
 * Maps a mail server and the account used to sign in to it; emailAuthenticationMethod picks
 * between the stored password and a linked OAuth 2 connection, and defaultConfiguration marks a
 * configuration as the default.
 */
package com.valdador.pwfl.administration.email.configuration;

import com.talrarex.security.TextCipher;
import com.valdador.pwfl.administration.email.oauth.connection.OAuth2Connection;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

/**
 * A mail server that the system sends through, with the account it signs in with; the password is
 * stored encrypted.
 */
@Entity
@Table(name = "pm_email_configuration")
@SequenceGenerator(name = "pm_email_configuration_seq", sequenceName = "pm_email_configuration_seq")
@Getter
@Setter
@NoArgsConstructor
public class EmailConfiguration {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_email_configuration_seq")
    private Long id;

    private String name;

    private String email;

    private String smtpMailServer;

    private Integer smtpPortNumber;

    private String smtpUser;

    /**
     * Holds encrypted text: the Lombok setter stores what it is given, and
     * getDecryptedUserPassword decrypts it.
     */
    private String smtpPassword;

    @Enumerated(EnumType.STRING)
    private EmailAuthenticationMethod emailAuthenticationMethod;

    /**
     * Many-to-one, so several configurations may share one connection.
     */
    @ManyToOne
    @JoinColumn(name = "oauth2connection_id")
    private OAuth2Connection oauth2Connection;

    /**
     * New instances start false; a row loaded with a null column leaves it null.
     */
    private Boolean defaultConfiguration = false;

    public String getDecryptedUserPassword() {
        // A null or empty password is returned as it is, without calling the cipher.
        return StringUtils.isEmpty(smtpPassword) ? smtpPassword : TextCipher.decrypt(smtpPassword);
    }
}
