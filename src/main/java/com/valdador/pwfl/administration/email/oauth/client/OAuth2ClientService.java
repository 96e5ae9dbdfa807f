package com.valdador.pwfl.administration.email.oauth.client;

import com.valdador.pwfl.support.EditableService;

/**
 * The OAuth 2 clients of the mail servers.
 */
public interface OAuth2ClientService extends EditableService<OAuth2Client, Long> {

    void validate(OAuth2Client oAuth2Client);
}
