package com.valdador.pwfl.administration.application.onedrive;

import com.valdador.pwfl.support.EditableService;

import java.util.Optional;

/**
 * The OneDrive applications; at most one is the default, whose folder the Graph client uses.
 */
public interface OneDriveApplicationService extends EditableService<OneDriveApplication, String> {

    Optional<OneDriveApplication> findDefaultConfiguration(String... joins);

    /** Checks the application on the drive of the Graph client: drive, upload, share, download, delete. */
    OneDriveApplicationConnectionResult testApplication(OneDriveApplication application);
}
