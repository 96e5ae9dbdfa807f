package com.valdador.pwfl.administration.authentication.microsoftGraphApi;

/**
 * How the system signs in to Microsoft Graph: as the application itself (client secret, the
 * drive of a configured user), or on behalf of a user who authorized it (OAuth 2 refresh token).
 */
public enum MicrosoftGraphApiAuthenticationMethod {
    APPLICATION_PERMISSIONS,
    DELEGATED_PERMISSIONS
}
