/*
 * Declares the token steps of OAuth 2 connections: exchangeCode trades an authorization code, sent
 * with the redirect URL and PKCE code verifier, for a token response; refreshConnection reports
 * failure as ConnectionRefreshException; getActiveConnection also comes in a form with a Long
 * threshold.
 */
package com.valdador.pwfl.administration.email.oauth;

import com.valdador.pwfl.administration.email.oauth.client.OAuth2Client;
import com.valdador.pwfl.administration.email.oauth.connection.ConnectionRefreshException;
import com.valdador.pwfl.administration.email.oauth.connection.OAuth2Connection;

/**
 * Gets and renews the tokens of OAuth 2 connections at the clients' token endpoints.
 */
public interface OAuth2Service {

    OAuth2Response exchangeCode(OAuth2Client oAuth2Client, String code, String redirectUrl, String codeVerifier);

    void refreshConnection(OAuth2Connection connection) throws ConnectionRefreshException;

    OAuth2Connection addNewConnection(OAuth2Client client);

    OAuth2Connection getActiveConnection(OAuth2Connection connection);

    OAuth2Connection getActiveConnection(OAuth2Connection connection, Long threshold);
}
