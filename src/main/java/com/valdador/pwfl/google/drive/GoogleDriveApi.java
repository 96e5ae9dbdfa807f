/*
 * Uploads, deletes and shares Google Drive files, builds editor links for office documents, and
 * converts a document by uploading it to Drive, exporting it and deleting the upload. Every remote
 * call is wrapped in a Callable and run through executeWithRefreshOn401. That method fetches the
 * Drive client on each attempt and, on a 401, refreshes the credential held by
 * GoogleDriveApiClient and retries once. With the WORKSPACE authentication method, new files are
 * created under the drive id from GoogleDriveApiClient. Failures come out as IOException, or as
 * the add/remove grant exceptions wrapping it.
 */
package com.valdador.pwfl.google.drive;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpStatusCodes;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.Permission;
import com.google.api.services.drive.model.PermissionList;
import com.valdador.pwfl.administration.authentication.googleApi.GoogleApiAuthenticationMethod;
import com.valdador.pwfl.workflow.form.documentview.google.drive.GoogleDriveFileContentFormat;
import com.valdador.pwfl.workflow.form.documentview.google.drive.GoogleDriveFileGrantDto;
import com.valdador.pwfl.workflow.form.documentview.google.drive.GoogleDriveFileGrantType;
import com.valdador.pwfl.workflow.form.documentview.google.drive.exception.GoogleDriveAddGrantsException;
import com.valdador.pwfl.workflow.form.documentview.google.drive.exception.GoogleDriveRemoveGrantsException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GoogleDriveApi {

    private static final Logger log = LoggerFactory.getLogger(GoogleDriveApi.class);

    /**
     * Supplies the Drive client, the credential refreshed on 401, the authentication method and
     * the drive id used as the upload parent.
     */
    @Autowired
    private GoogleDriveApiClient googleDriveApiClient;

    /**
     * Fetched on every call rather than cached, so a retry after a token refresh asks
     * GoogleDriveApiClient for the client again.
     */
    private Drive getDriveApiClient() {
        return googleDriveApiClient.getDriveApiClient();
    }

    /**
     * Returns the new Drive file id; an HTTP error response is wrapped in a new IOException, and
     * other IOExceptions pass through unchanged.
     */
    public String uploadFile(File fileToSend) throws IOException {
        try {
            com.google.api.services.drive.model.File fileMetadata = getFileMetadata(fileToSend);

            // probeContentType returns null when the type cannot be detected, for example for a
            // file with an unknown extension, so the generic binary type is used instead.
            String mimeType = Files.probeContentType(fileToSend.toPath());
            if (mimeType == null) {
                mimeType = "application/octet-stream";
            }

            FileContent mediaContent = new FileContent(mimeType, fileToSend);

            // setFields("id") limits the response to the id, and setSupportsAllDrives(true) lets
            // the call work on files in shared drives.
            String fileId = executeWithRefreshOn401(() ->
                getDriveApiClient().files()
                    .create(fileMetadata, mediaContent)
                    .setFields("id")
                    .setSupportsAllDrives(true)
                    .execute()
                    .getId()
            );

            log.debug("File uploaded to Google Drive: " + fileId);
            return fileId;
        } catch (HttpResponseException e) {
            throw new IOException(e);
        }
    }

    /**
     * Without the WORKSPACE method no parent is set, so Drive puts the file in the authenticated
     * account's root.
     */
    private com.google.api.services.drive.model.File getFileMetadata(File fileToSend) throws IOException {
        var fileMetadata = new com.google.api.services.drive.model.File();
        fileMetadata.setName(fileToSend.getName());
        // Set parent folder only for Google Workspace authentication method
        if (googleDriveApiClient.getGoogleApiAuthenticationMethod() == GoogleApiAuthenticationMethod.WORKSPACE) {
            fileMetadata.setParents(Collections.singletonList(googleDriveApiClient.getDriveId()));
        }
        return fileMetadata;
    }

    public void deleteFileFromGoogleDrive(String googleDriveFileId) throws IOException {
        try {
            // A 404 from this call reaches the catch below as GoogleJsonResponseException, because
            // executeWithRefreshOn401 rethrows non-401 errors unchanged.
            executeWithRefreshOn401(() ->
                getDriveApiClient().files().delete(googleDriveFileId)
                    .setSupportsAllDrives(true)
                    .execute()
            );
            log.debug("Google Drive file id: {} deleted correctly", googleDriveFileId);
        } catch (GoogleJsonResponseException ex) {
            // A file that is already gone only logs an error, so deleting twice is not a failure;
            // any other status code is rethrown.
            if (ex.getDetails().getCode() != HttpStatusCodes.STATUS_CODE_NOT_FOUND) {
                throw ex;
            } else {
                log.error("Google Drive file id: {} deleted error: {}", googleDriveFileId, ex.getDetails().getMessage());
            }
        }
    }

    /**
     * Creates one permission per grant in list order and stops at the first failure, leaving
     * earlier permissions in place; an empty list makes no calls and still logs success.
     */
    public void addGrants(String googleDriveFileId, List<GoogleDriveFileGrantDto> grants) throws GoogleDriveAddGrantsException {
        try {
            for (GoogleDriveFileGrantDto grant : grants) {
                Permission newPermission = new Permission();
                newPermission.setEmailAddress(grant.getEmail());
                // Type "user" shares with the single account named by the email; the role comes
                // from the grant type's Drive value.
                newPermission.setType("user");
                newPermission.setRole(grant.getType().getGoogleGrantValue());

                executeWithRefreshOn401(() ->
                    getDriveApiClient().permissions().create(googleDriveFileId, newPermission)
                        .setSendNotificationEmail(grant.isSendInvitation())
                        .setSupportsAllDrives(true)
                        .execute()
                );
            }
            log.debug("Add grants to Google Drive file (ID={}) success.", googleDriveFileId);
        } catch (IOException e) {
            throw new GoogleDriveAddGrantsException(e);
        }
    }

    /**
     * Shares the file with anyone who has the link, with the READ role value.
     */
    public void addAnyoneGrant(String googleDriveFileId) throws GoogleDriveAddGrantsException {
        try {
            Permission newPermission = new Permission();
            newPermission.setType("anyone");
            newPermission.setRole(GoogleDriveFileGrantType.READ.getGoogleGrantValue());

            executeWithRefreshOn401(() ->
                getDriveApiClient().permissions().create(googleDriveFileId, newPermission)
                    .setSupportsAllDrives(true)
                    .execute()
            );
            log.debug("Anyone grant added on Google Drive item (ID={} success.", googleDriveFileId);
        } catch (IOException e) {
            throw new GoogleDriveAddGrantsException(e);
        }
    }

    public void removeAnyoneGrant(String googleDriveFileId) throws GoogleDriveRemoveGrantsException {
        try {
            // Lists the file's permissions, then deletes each one of type "anyone"; other
            // permissions are kept.
            PermissionList permissions = executeWithRefreshOn401(() ->
                getDriveApiClient().permissions().list(googleDriveFileId)
                    .setSupportsAllDrives(true)
                    .execute()
            );

            List<Permission> permissionList = permissions.getPermissions();
            for (Permission permission : permissionList) {
                if ("anyone".equals(permission.getType())) {
                    executeWithRefreshOn401(() ->
                        getDriveApiClient().permissions().delete(googleDriveFileId, permission.getId())
                            .setSupportsAllDrives(true)
                            .execute()
                    );
                }
            }
            log.debug("Remove anyone grant from Google Drive item (ID={} success.", googleDriveFileId);
        } catch (Exception e) {
            throw new GoogleDriveRemoveGrantsException(e);
        }
    }

    public void removeGrants(String googleDriveFileId) throws GoogleDriveRemoveGrantsException {
        try {
            // Removes every permission whose role is not "owner", so only owner entries remain on
            // the file.
            PermissionList permissions = executeWithRefreshOn401(() ->
                getDriveApiClient().permissions().list(googleDriveFileId)
                    .setSupportsAllDrives(true)
                    .execute()
            );

            List<Permission> permissionList = permissions.getPermissions();
            for (Permission permission : permissionList) {
                if (!"owner".equals(permission.getRole())) {
                    executeWithRefreshOn401(() ->
                        getDriveApiClient().permissions().delete(googleDriveFileId, permission.getId())
                            .setSupportsAllDrives(true)
                            .execute()
                    );
                }
            }
            log.debug("Remove grants from Google Drive item (ID={} success.", googleDriveFileId);
        } catch (Exception e) {
            throw new GoogleDriveRemoveGrantsException(e);
        }
    }

    /**
     * The extension is lower-cased first, so "Report.DOCX" gives "docx" and the document URL; a
     * name such as "notes.pdf" matches no list and yields the empty string.
     */
    public String generateGoogleDriveFileLink(String driveFileId, String fileName) {
        String fileExtension = FilenameUtils.getExtension(fileName).toLowerCase();
        if (List.of("doc", "docx", "odt").contains(fileExtension)) {
            return "https://docs.google.com/document/d/" + driveFileId;
        }

        if (List.of("xls", "xlsx", "ods").contains(fileExtension)) {
            return "https://docs.google.com/spreadsheets/d/" + driveFileId;
        }

        if (List.of("ppt", "pptx").contains(fileExtension)) {
            return "https://docs.google.com/presentation/d/" + driveFileId;
        }

        return "";
    }

    /**
     * Returns the raw file bytes as a stream that the caller must close.
     */
    public InputStream getFileContent(String driveFileId) throws IOException {
        return executeWithRefreshOn401(() ->
            getDriveApiClient().files().get(driveFileId)
                .setSupportsAllDrives(true)
                .executeMediaAsInputStream()
        );
    }

    /**
     * Drive does the conversion: the file is uploaded as a Google Docs document, exported in the
     * requested format, and then the upload is deleted before the export stream is returned.
     */
    public InputStream getFileContentConverted(String sourceFilePath, GoogleDriveFileContentFormat format) throws IOException {
        File sourceFile = new File(sourceFilePath);
        // 1 - Google Drive API Client
        executeWithRefreshOn401(() -> getDriveApiClient());

        // 2 - File metadata
        var fileMetadata = new com.google.api.services.drive.model.File();
        fileMetadata.setName(sourceFile.getName());
        // Set parent folder only for Google Workspace authentication method
        if (googleDriveApiClient.getGoogleApiAuthenticationMethod() == GoogleApiAuthenticationMethod.WORKSPACE) {
            fileMetadata.setParents(Collections.singletonList(googleDriveApiClient.getDriveId()));
        }
        // Setting the Google Docs MIME type on the metadata makes Drive convert the uploaded
        // content into a native document, which the export call then needs.
        fileMetadata.setMimeType("application/vnd.google-apps.document");

        // 3 - save file in Google Drive
        FileContent mediaContent = new FileContent(
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                sourceFile);

        // The response holds only the id, which the export and delete steps use.
        com.google.api.services.drive.model.File file = executeWithRefreshOn401(() ->
            getDriveApiClient().files()
                .create(fileMetadata, mediaContent)
                .setFields("id")
                .setSupportsAllDrives(true)
                .execute()
        );
        log.debug("File uploaded to Google Drive: " + file.getId());

        // 4 - download file from Google Drive in given format
        InputStream inputStream = executeWithRefreshOn401(() ->
            getDriveApiClient().files().export(file.getId(), format.getMimetype()).executeMediaAsInputStream()
        );

        log.debug("File converted on Google Drive: " + file.getId() + " in format: " + format);

        // 5 - remove temporary saved file from Google Drive; if that fails, the export stream is closed
        try {
            // Deletion goes through deleteFileFromGoogleDrive, so a 404 here is logged there and
            // does not close the stream.
            deleteFileFromGoogleDrive(file.getId());
        } catch (IOException e) {
            inputStream.close();
            throw e;
        }
        log.debug("File deleted from Google Drive: " + file.getId());

        return inputStream;
    }

    /**
     * Executes a Google Drive API operation with automatic token refresh on 401 Unauthorized.
     * If the operation fails with 401, refreshes the token and retries once.
     *
     * @param operation The API operation to execute
     * @param <T> The return type of the operation
     * @return The result of the operation
     * @throws IOException if the operation still fails after token refresh
     */
    private <T> T executeWithRefreshOn401(Callable<T> operation) throws IOException {
        // The Callable is run again from scratch on retry, so it must rebuild its request rather
        // than reuse one already executed.
        try {
            return operation.call();
        } catch (GoogleJsonResponseException ex) {
            // Only a 401 triggers a refresh; any other JSON error status falls through to the
            // rethrow below.
            if (ex.getStatusCode() == HttpStatusCodes.STATUS_CODE_UNAUTHORIZED) {
                // Attempt token refresh
                try {
                    // A null credential, or a refresh that reports false, gives an IOException
                    // that wraps the original 401 and asks for re-authorization.
                    if (googleDriveApiClient.getCredential() != null &&
                        googleDriveApiClient.getCredential().refreshToken()) {
                        // Retry the operation with fresh token
                        return operation.call();
                    } else {
                        throw new IOException("Nie udało się odświeżyć tokena. Potrzebna ponowna autoryzacja.", ex);
                    }
                } catch (IOException refreshEx) {
                    // An IOException from the refresh or from the retry, including a second 401,
                    // is passed on as is, so at most one retry is made.
                    throw refreshEx;
                } catch (Exception refreshEx) {
                    // Any other checked or runtime exception from the retried Callable is wrapped,
                    // keeping IOException the only checked exception thrown.
                    throw new IOException(refreshEx);
                }
            }
            throw ex;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            // The Callable signature allows any exception, so non-IO failures from the first
            // attempt are wrapped in IOException here.
            throw new IOException(e);
        }
    }
}
