/*
 * Declares queries and changes for the Drive sharing grants of a WfFile. The grant to anyone is
 * handled apart from the grants to specific people, which are added from DTOs and looked up by
 * email. A file's grants can also be removed or deactivated as a whole.
 */
package com.valdador.pwfl.google.drive.dao;

import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.google.drive.domain.GoogleDriveFileGrant;
import com.valdador.pwfl.support.EditableDao;
import com.valdador.pwfl.workflow.form.documentview.google.drive.GoogleDriveFileGrantDto;

import java.util.List;
import java.util.Optional;

/**
 * The grants given on the files shared to Google Drive, per file.
 */
public interface GoogleDriveFileGrandDao extends EditableDao<GoogleDriveFileGrant, Long> {

    List<GoogleDriveFileGrant> getByFile(WfFile file);

    Optional<GoogleDriveFileGrant> getAnyoneGrantForFile(WfFile file);

    void addAnyoneGrantForFile(WfFile file);

    List<GoogleDriveFileGrant> getGrantsOtherThanAnyoneForFile(WfFile file);

    void addGrantsForFile(WfFile file, List<GoogleDriveFileGrantDto> grants);

    void removeFileGrants(WfFile file);

    void deactivateFileGrants(WfFile file);

    void removeFileAnyoneGrant(WfFile file);

    /**
     * An empty Optional means the file has no grant for that email.
     */
    Optional<GoogleDriveFileGrant> getByFileAndEmail(WfFile file, String email);
}
