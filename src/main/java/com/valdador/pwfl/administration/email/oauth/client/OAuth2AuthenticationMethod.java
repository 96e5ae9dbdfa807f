package com.valdador.pwfl.administration.email.oauth.client;

/**
 * How an OAuth 2 client gets its tokens: by a user's authorization code, or with its own
 * credentials.
 */
public enum OAuth2AuthenticationMethod {
    AUTHORIZATION_CODE, CLIENT_CREDENTIALS
}
