/*
 * A JPA entity that stores one encrypted OAuth refresh token per Google API configuration.
 * GoogleDriveApiClient reads it by configuration id and decrypts it before use.
 */
package com.valdador.pwfl.google.drive;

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
 * The refresh token (as TextCipher stores it) that a user's OAuth 2 authorization gave to a Google
 * configuration; one row per configuration.
 */
@Entity
@Table(name = "pm_google_drive_refresh_token")
@SequenceGenerator(name = "pm_google_drive_refresh_token_seq", sequenceName = "pm_google_drive_refresh_token_seq")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class GoogleDriveRefreshToken {

    /**
     * The id is drawn from the table's own sequence.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_google_drive_refresh_token_seq")
    private Long id;

    /**
     * Holds the TextCipher-encrypted form; an unbounded text column fits tokens of any length.
     */
    @Column(name = "refresh_token", columnDefinition = "text", nullable = false)
    private String refreshToken;

    /**
     * The unique constraint gives at most one token per configuration, so the single-result lookup
     * by this field is unambiguous.
     */
    @Column(name = "google_api_auth_id", nullable = false, unique = true)
    private String googleApiAuthId;
}
