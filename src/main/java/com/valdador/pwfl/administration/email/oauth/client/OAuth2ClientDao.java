/*
 * Data access for OAuth2Client entities keyed by Long id, with EditableDao's operations.
 */
package com.valdador.pwfl.administration.email.oauth.client;

import com.valdador.pwfl.support.EditableDao;

public interface OAuth2ClientDao extends EditableDao<OAuth2Client, Long> {
}
