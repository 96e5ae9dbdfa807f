package com.valdador.pwfl.administration.authentication.microsoftGraphApi;

import com.valdador.pwfl.support.EditableService;

import java.util.Optional;

/**
 * The Microsoft Graph configurations; at most one is the default, which the Graph client uses.
 */
public interface MicrosoftGraphApiAuthenticationService extends EditableService<MicrosoftGraphApiAuthentication, String> {

    Optional<MicrosoftGraphApiAuthentication> findDefaultConfiguration(String... joins);

    /** Runs the Graph client's checks with this configuration's application permissions. */
    MicrosoftGraphApiConnectionResult testConnection(MicrosoftGraphApiAuthentication configuration);

    /** Where a user authorizes the delegated permissions of this configuration. */
    String getOauthUrl(MicrosoftGraphApiAuthentication configuration);

    /** Makes the Graph client with this configuration's application permissions, if it passes the checks. */
    MicrosoftGraphApiConnectionResult connect(MicrosoftGraphApiAuthentication configuration);

    /** Keeps the refresh token that the user's authorization gave to this configuration. */
    void saveRefreshToken(String refreshToken, String microsoftGraphApiAuthId) throws Exception;
}
