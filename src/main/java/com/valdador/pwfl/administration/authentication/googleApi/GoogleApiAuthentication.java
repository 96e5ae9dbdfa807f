package com.valdador.pwfl.administration.authentication.googleApi;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A configuration of the Google sign-in, with the fields of Google's credentials file: the
 * project and client, the sign-in and token endpoints, the service account's key (Workspace) or
 * the client secret (OAuth), the shared drive, and whether it is the default one.
 */
@Entity
@Table(name = "pm_google_api_auth")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class GoogleApiAuthentication {

    @Id
    private String id;

    @Column(nullable = false)
    private String name;

    @Enumerated(EnumType.STRING)
    @Column(name = "authentication_method", nullable = false)
    private GoogleApiAuthenticationMethod authenticationMethod;

    private String type;

    @Column(name = "project_id")
    private String projectId;

    @Column(name = "private_key_id")
    private String privateKeyId;

    @Column(name = "private_key", length = 4000)
    private String privateKey;

    @Column(name = "client_email")
    private String clientEmail;

    @Column(name = "client_id")
    private String clientId;

    @Column(name = "client_secret")
    private String clientSecret;

    @Column(name = "auth_uri")
    private String authUri;

    @Column(name = "token_uri")
    private String tokenUri;

    @Column(name = "auth_provider_x509_cert_url")
    private String authProviderX509CertUrl;

    @Column(name = "client_x509_cert_url")
    private String clientX509CertUrl;

    @Column(name = "universe_domain")
    private String universeDomain;

    @Column(name = "drive_id")
    private String driveId;

    @Column(name = "is_default", nullable = false)
    private Boolean defaultConfiguration;
}
