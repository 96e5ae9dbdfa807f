/*
 * Persists a connection's tokens in pm_oauth2_connection, with ids from pm_oauth2_connection_seq;
 * its builder and all-arguments constructor let a connection be created in one expression.
 */
package com.valdador.pwfl.administration.email.oauth.connection;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The tokens that an OAuth 2 client got for the system, and when the access token expires (epoch
 * milliseconds).
 */
@Entity
@Table(name = "pm_oauth2_connection")
@SequenceGenerator(name = "pm_oauth2_connection_seq", sequenceName = "pm_oauth2_connection_seq")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class OAuth2Connection {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_oauth2_connection_seq")
    private Long id;

    /**
     * Holds the owning client's id; OAuth2Client.connections joins on this column read-only, so
     * this field alone links the two.
     */
    private Long clientId;

    /**
     * Text columns, so long tokens are not held to the 255-character default of a String column.
     */
    @Column(columnDefinition = "text")
    private String accessToken;

    @Column(columnDefinition = "text")
    private String refreshToken;

    private Long expires;

    private String scope;
}
