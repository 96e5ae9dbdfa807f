package com.valdador.pwfl.administration.authentication.googleApi;

/**
 * How the system signs in to Google Drive: as a Google Workspace service account (its private
 * key, a shared drive), or on behalf of a user who authorized it (OAuth 2 refresh token).
 */
public enum GoogleApiAuthenticationMethod {
    WORKSPACE,
    OAUTH
}
