/*
 * Data access for stored Google Drive refresh tokens, keyed by Long id.
 */
package com.valdador.pwfl.google.drive;

import com.valdador.pwfl.support.EditableDao;

public interface GoogleDriveRefreshTokenDao extends EditableDao<GoogleDriveRefreshToken, Long> {
}
