package com.valdador.pwfl.microsoft.graph.onedrive.dao;

import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.microsoft.graph.onedrive.domain.OneDriveItemGrant;
import com.valdador.pwfl.support.EditableDao;

import java.util.List;
import java.util.Optional;

/**
 * The grants given on the files shared to OneDrive, per file.
 */
public interface OneDriveItemGrantDao extends EditableDao<OneDriveItemGrant, Long> {

    List<OneDriveItemGrant> getByFile(WfFile file);

    /** The file's grant to the e-mail address of the user of that name. */
    Optional<OneDriveItemGrant> getByFileAndUser(WfFile file, String userName);
}
