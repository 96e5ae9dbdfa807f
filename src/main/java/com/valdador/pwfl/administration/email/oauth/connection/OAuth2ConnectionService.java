package com.valdador.pwfl.administration.email.oauth.connection;

import com.valdador.pwfl.administration.email.oauth.client.OAuth2Client;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.support.EditableService;

/**
 * The connections that the OAuth 2 clients made, and whether a mail server uses them.
 */
public interface OAuth2ConnectionService extends EditableService<OAuth2Connection, Long> {

    CountedResult<OAuth2Connection> getByClientId(long clientId, int start, int limit, Sorter sorter);

    boolean isConnectionInUse(OAuth2Connection oAuth2Connection);

    boolean hasConnectionInUse(OAuth2Client oAuth2Client);
}
