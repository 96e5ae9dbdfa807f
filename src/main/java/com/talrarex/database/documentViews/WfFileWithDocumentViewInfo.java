/*
 * Pairs a WfFile with three display flags; only the Office 365 and Google Docs flags can change
 * after construction.
 */
package com.talrarex.database.documentViews;

import com.valdador.pwfl.archive.WfFile;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@AllArgsConstructor
public class WfFileWithDocumentViewInfo {
    private WfFile wfFile;
    @Setter
    private boolean allowDisplayByOffice365;
    @Setter
    private boolean allowDisplayByGoogleDocs;
    private boolean documentViewDefinedForUser;
}
