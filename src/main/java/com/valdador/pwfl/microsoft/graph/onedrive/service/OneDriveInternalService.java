/*
 * Contract for keeping an archived WfFile in step with a copy on OneDrive. It covers uploading the
 * file, producing preview or edit links, and replacing the sharing grants. It also covers pulling
 * edited content back as a new file version, converting content through OneDrive, and moving the
 * OneDrive item id and stored grants from one file to another. The file's OneDrive item id is the
 * state these methods share.
 */
package com.valdador.pwfl.microsoft.graph.onedrive.service;

import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.workflow.form.documentview.graphapi.onedrive.OneDriveItemContentFormat;
import com.valdador.pwfl.workflow.form.documentview.graphapi.onedrive.OneDriveItemGrantDto;
import com.valdador.pwfl.workflow.form.documentview.graphapi.onedrive.exception.OneDriveAddGrantsException;
import com.valdador.pwfl.workflow.form.documentview.graphapi.onedrive.exception.OneDriveFileNotExistsException;
import com.valdador.pwfl.workflow.form.documentview.graphapi.onedrive.exception.OneDriveRemoveGrantsException;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.naming.NoPermissionException;

public interface OneDriveInternalService {

    String generateLinkToOneDriveFilePreview(WfFile file) throws IOException;

    void uploadFileToOneDrive(WfFile file, Boolean enableTrackChanges) throws IOException;

    String generateLinkToOneDriveFile(WfFile file, String userName) throws NoPermissionException;

    List<OneDriveItemGrantDto> getGrantsFromOneDriveFile(WfFile file);

    void addGrantsToOneDriveFile(WfFile file, List<OneDriveItemGrantDto> grants, Boolean enableTrackChanges) throws IOException, OneDriveAddGrantsException, OneDriveFileNotExistsException, OneDriveRemoveGrantsException;

    void removeGrantsFromOneDriveFile(WfFile file) throws OneDriveFileNotExistsException, OneDriveRemoveGrantsException;

    /**
     * Returns the id of the new file version created from the OneDrive content.
     */
    Long updateFileContentFromOneDrive(WfFile file, String processId, String activityId, String userName) throws Exception;

    void updateFileContentToOneDrive(WfFile file, InputStream content) throws IOException;

    /**
     * The two flags choose whether the stored grant rows and the file's saved OneDrive item id are
     * cleared after the remote item is deleted.
     */
    void deleteFileFromOneDrive(WfFile file, boolean deleteGrantsFromDatabase, boolean removeOneDriveItemIdFromWfFile) throws OneDriveFileNotExistsException;

    /**
     * True only when the OneDrive item changed strictly within the given number of seconds before
     * now.
     */
    boolean shouldRefreshDocumentFromOneDrive(WfFile file, long wasModifiedNoMoreThanSecondsAgo);

    InputStream getOneDriveFileContent(WfFile file, OneDriveItemContentFormat format) throws IOException;

    InputStream convertFileByOneDrive(String sourceFilePath, OneDriveItemContentFormat format) throws IOException;

    boolean checkIfTrackChangesEnabled(WfFile file) throws IOException;

    /**
     * Moves grant rows from sourceFile to targetFile. Item ids are left as they are.
     */
    void rewriteOneDriveGrantsInBase(WfFile sourceFile, WfFile targetFile);

    /**
     * Moves the OneDrive item id from sourceFile to targetFile and clears it on sourceFile.
     */
    void rewriteOneDriveItemId(WfFile sourceFile, WfFile targetFile);
}
