package com.valdador.pwfl.workflow.form.documentview.google.drive;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A grant to give on a file shared to Google Drive: to whom and of which type.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class GoogleDriveFileGrantDto {
    private String email;
    private GoogleDriveFileGrantType type;
    /** Whether Google mails the user that the file was shared. */
    private boolean sendInvitation;

    public GoogleDriveFileGrantDto(String email, GoogleDriveFileGrantType type) {
        this(email, type, false);
    }
}
