/*
 * Data access for the stored Microsoft Graph refresh tokens, with the edit operations that
 * EditableDao provides.
 */
package com.valdador.pwfl.microsoft.graph;

import com.valdador.pwfl.support.EditableDao;

public interface MicrosoftGraphRefreshTokenDao extends EditableDao<MicrosoftGraphRefreshToken, Long> {
}
