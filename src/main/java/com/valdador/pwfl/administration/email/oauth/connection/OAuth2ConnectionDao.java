/*
 * Data access for OAuth2Connection entities keyed by Long id, with EditableDao's operations.
 */
package com.valdador.pwfl.administration.email.oauth.connection;

import com.valdador.pwfl.support.EditableDao;

public interface OAuth2ConnectionDao extends EditableDao<OAuth2Connection, Long> {
}
