/*
 * Persists an OAuth 2 client's settings in pm_oauth2_client, with ids from the
 * pm_oauth2_client_seq sequence, and gives its secret back in plain text through
 * getDecryptedClientSecret.
 */
package com.valdador.pwfl.administration.email.oauth.client;

import com.talrarex.security.TextCipher;
import com.valdador.pwfl.administration.email.oauth.connection.OAuth2Connection;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToMany;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

/**
 * An application registered at an OAuth 2 provider, through which the system gets tokens for the
 * mail servers; its secret is stored encrypted.
 */
@Entity
@Table(name = "pm_oauth2_client")
@SequenceGenerator(name = "pm_oauth2_client_seq", sequenceName = "pm_oauth2_client_seq")
@Getter
@Setter
@NoArgsConstructor
public class OAuth2Client {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_oauth2_client_seq")
    private Long id;

    private String name;

    @Enumerated(EnumType.STRING)
    private OAuth2AuthenticationMethod authenticationMethod;

    private String clientId;

    /**
     * Held as TextCipher ciphertext; read getDecryptedClientSecret for the plain value.
     */
    private String clientSecret;

    private String tokenUrl;

    private String scope;

    private boolean pkce;

    /**
     * This side only reads: the join column clientid is neither inserted nor updated through this
     * list, so a connection is tied to its client by setting the connection's own clientId.
     */
    @OneToMany
    @JoinColumn(name = "clientid", insertable = false, updatable = false)
    private List<OAuth2Connection> connections = new ArrayList<>();

    public String getDecryptedClientSecret() {
        // A null or empty secret is returned as it is, without calling TextCipher, so a client
        // without a secret reads back null or empty.
        return StringUtils.isEmpty(clientSecret) ? clientSecret : TextCipher.decrypt(clientSecret);
    }
}
