/*
 * Stores OneDrive applications under their String ids.
 */
package com.valdador.pwfl.administration.application.onedrive;

import com.valdador.pwfl.support.EditableDao;

public interface OneDriveApplicationDao extends EditableDao<OneDriveApplication, String> {
}
