package com.valdador.pwfl.administration.authentication.googleApi;

import com.valdador.pwfl.support.EditableService;

import java.util.Optional;

/**
 * The Google configurations; at most one is the default, which the Drive client uses.
 */
public interface GoogleApiAuthenticationService extends EditableService<GoogleApiAuthentication, String> {

    Optional<GoogleApiAuthentication> findDefaultConfiguration(String... joins);

    /** Tries this configuration on the drive. */
    GoogleApiConnectionResult testConnection(GoogleApiAuthentication configuration);

    /** Where a user authorizes the OAuth sign-in of this configuration. */
    String getOauthUrl(GoogleApiAuthentication configuration);

    /** Makes the Drive client with this configuration, if it works. */
    GoogleApiConnectionResult connect(GoogleApiAuthentication configuration);

    /** Keeps the refresh token that the user's authorization gave to this configuration. */
    void saveRefreshToken(String refreshToken, String googleApiAuthId) throws Exception;
}
