package com.valdador.pwfl.workflow.form.documentview.graphapi.onedrive;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A grant to give on a file shared to OneDrive: to whom, of which type, with which invitation, and
 * the link that OneDrive gave for it.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OneDriveItemGrantDto {
    private String email;
    private OneDriveItemGrantType type;
    private String message;
    private boolean sendInvitation;
    private boolean requireSignInToView;
    private String url;
}
