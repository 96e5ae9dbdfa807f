/*
 * Wraps the Google Drive client for workflow documents: it uploads local files, reads or exports
 * their content, deletes them, and adds or removes sharing permissions. Every public operation
 * goes through getDriveApiClient, which builds the client lazily on first use from the default
 * service-account configuration returned by GoogleApiAuthenticationService. The built client is
 * kept in a field and shared by all later calls. Permission methods take a Drive file id, such as
 * the one returned by uploadFile, and wrap failures in grant-specific checked exceptions, while
 * file operations let IOException propagate.
 */
package com.valdador.pwfl.google.drive;

import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.Permission;
import com.google.api.services.drive.model.PermissionList;
import com.google.auth.http.HttpCredentialsAdapter;
import com.google.auth.oauth2.GoogleCredentials;
import com.valdador.pwfl.administration.authentication.googleApi.GoogleApiAuthentication;
import com.valdador.pwfl.administration.authentication.googleApi.GoogleApiAuthenticationService;
import com.valdador.pwfl.workflow.form.documentview.google.drive.GoogleDriveFileContentFormat;
import com.valdador.pwfl.workflow.form.documentview.google.drive.GoogleDriveFileGrantDto;
import com.valdador.pwfl.workflow.form.documentview.google.drive.GoogleDriveFileGrantType;
import com.valdador.pwfl.workflow.form.documentview.google.drive.exception.GoogleDriveAddGrantsException;
import com.valdador.pwfl.workflow.form.documentview.google.drive.exception.GoogleDriveRemoveGrantsException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GoogleDriveApi {

    private static final Logger log = LoggerFactory.getLogger(GoogleDriveApi.class);

    @Autowired
    private GoogleApiAuthenticationService googleApiAuthenticationService;

    /**
     * Cached client. It is null until initDriveApiClient builds one, and it stays null while no
     * default configuration exists.
     */
    private Drive driveApiClient;

    private Drive getDriveApiClient() {
        // Initialization happens only when the field is null, so a missing configuration makes
        // every later call attempt initialization again.
        if (driveApiClient == null) {
            initDriveApiClient();
        }
        return driveApiClient;
    }


    /**
     * Reads the default authentication record, turns it into a service-account JSON document and
     * builds a Drive client scoped to full Drive access and to app-created files. Because it is
     * public, calling it again replaces the cached client with one built from the current default
     * configuration.
     */
    public void initDriveApiClient() {
        log.info("Google Drive Api Client initialization");
        Optional<GoogleApiAuthentication> configurationOptional = googleApiAuthenticationService
            .findDefaultConfiguration();

        if (configurationOptional.isPresent()) {
            String jsonCredentials = createJsonCredentials(configurationOptional.get());
            GoogleCredentials credentials;
            try {
                credentials = GoogleCredentials.fromStream(
                        new ByteArrayInputStream(jsonCredentials.getBytes()))
                        .createScoped(Arrays
                            .asList("https://www.googleapis.com/auth/drive",
                                "https://www.googleapis.com/auth/drive.file"));
            } catch (IOException e) {
                // A credential document that cannot be parsed surfaces as an unchecked exception.
                // The caller of whichever operation triggered lazy initialization sees this
                // exception instead of a Drive error.
                throw new RuntimeException(e);
            }
            driveApiClient = new Drive.Builder(
                    new NetHttpTransport(),
                    GsonFactory.getDefaultInstance(),
                    new HttpCredentialsAdapter(credentials))
                    .setApplicationName("GoogleDriveForPlusWorkflow")
                    .build();
        } else {
            // Nothing is thrown here: the client field is left unchanged and the missing
            // configuration is only logged.
            log.error("Poświadczenia do Google Drive Api nie zostały skonfigurowane");
        }
    }

    /**
     * Uploads the file under its own name and returns the new Drive file id. Only the id field is
     * requested in the response.
     */
    public String uploadFile(File fileToSend) throws IOException {
        try {
            String mimeType = Files.probeContentType(fileToSend.toPath());
            // probeContentType returns null when no type can be detected, for example for a file
            // with an unrecognized extension, so a generic binary type is sent instead.
            if (mimeType == null) {
                mimeType = "application/octet-stream";
            }
            com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
            fileMetadata.setName(fileToSend.getName());
            FileContent mediaContent = new FileContent(mimeType, fileToSend);

            return getDriveApiClient().files().create(fileMetadata, mediaContent)
                    .setFields("id")
                    .execute().getId();

        } catch (HttpResponseException e) {
            // HTTP error responses are rewrapped in a plain IOException, and other I/O errors
            // propagate unchanged.
            throw new IOException(e);
        }
    }

    public void deleteFileFromGoogleDrive(String googleDriveFileId) throws IOException {
        getDriveApiClient().files().delete(googleDriveFileId).execute();
        log.trace("Google Drive file id: {} deleted correctly", googleDriveFileId);
    }

    /**
     * Creates one user permission per DTO, taking the role from the grant type's Drive value and
     * optionally sending a notification email. Requests are sent one at a time, so a failure
     * midway leaves the earlier grants applied on Drive. An empty list sends no requests.
     */
    public void addGrants(String googleDriveFileId, List<GoogleDriveFileGrantDto> grants)
            throws GoogleDriveAddGrantsException {
        try {
            for (GoogleDriveFileGrantDto grant : grants) {
                Permission newPermission = new Permission();
                newPermission.setEmailAddress(grant.getEmail());
                newPermission.setType("user");
                newPermission.setRole(grant.getType().getGoogleGrantValue());

                getDriveApiClient().permissions().create(googleDriveFileId, newPermission)
                        .setSendNotificationEmail(grant.isSendInvitation())
                        .execute();
            }
            log.trace("Add grants to Google Drive file (ID={}) success.", googleDriveFileId);
        } catch (IOException e) {
            throw new GoogleDriveAddGrantsException(e);
        }
    }

    /**
     * Adds a permission of type anyone with the READ role's Drive value. Calling this twice sends
     * two create requests.
     */
    public void addAnyoneGrant(String googleDriveFileId) throws GoogleDriveAddGrantsException {
        try {
            Permission newPermission = new Permission();
            newPermission.setType("anyone");
            newPermission.setRole(GoogleDriveFileGrantType.READ.getGoogleGrantValue());
            getDriveApiClient().permissions().create(googleDriveFileId, newPermission).execute();
        } catch (IOException e) {
            throw new GoogleDriveAddGrantsException(e);
        }
    }

    public void removeAnyoneGrant(String googleDriveFileId) throws GoogleDriveRemoveGrantsException {
        try {
            PermissionList permissions = getDriveApiClient().permissions().list(googleDriveFileId).execute();
            List<Permission> permissionList = permissions.getPermissions();

            // Every permission of type anyone is deleted, so repeated addAnyoneGrant calls are
            // undone together.
            for (Permission permission : permissionList) {
                if ("anyone".equals(permission.getType())) {
                    getDriveApiClient().permissions()
                            .delete(googleDriveFileId, permission.getId())
                            .execute();
                }
            }
            log.trace("Remove anyone grant from Google Drive item (ID={} success.", googleDriveFileId);
        } catch (Exception e) {
            // Any exception, including runtime ones, is wrapped, and deletions already made stay
            // in effect.
            throw new GoogleDriveRemoveGrantsException(e);
        }
    }

    public void removeGrants(String googleDriveFileId) throws GoogleDriveRemoveGrantsException {
        try {
            PermissionList permissions = getDriveApiClient().permissions().list(googleDriveFileId).execute();
            List<Permission> permissionList = permissions.getPermissions();

            for (Permission permission : permissionList) {
                // Every permission except those with the owner role is revoked, which covers user
                // grants and the anyone grant alike. For example, with permissions owner, writer
                // and an anyone reader, the last two are deleted.
                if (!"owner".equals(permission.getRole())) {
                    getDriveApiClient().permissions()
                            .delete(googleDriveFileId, permission.getId())
                            .execute();
                }
            }
            log.trace("Remove grants from Google Drive item (ID={} success.", googleDriveFileId);
        } catch (Exception e) {
            throw new GoogleDriveRemoveGrantsException(e);
        }
    }

    /**
     * Chooses the editor path from the lower-cased extension. Report.DOCX gives docx and a
     * document link, data.ods gives a spreadsheet link, and slides.pptx gives a presentation link.
     * Any other extension, or none, gives an empty string.
     */
    public String generateGoogleDriveFileLink(String driveFileId, String fileName) {
        String fileExtension = FilenameUtils.getExtension(fileName).toLowerCase();

        if (List.of("doc", "docx", "odt").contains(fileExtension)) {
            return "https://docs.google.com/document/d/" + driveFileId;
        } else if (List.of("xls", "xlsx", "ods").contains(fileExtension)) {
            return "https://docs.google.com/spreadsheets/d/" + driveFileId;
        } else if (List.of("ppt", "pptx").contains(fileExtension)) {
            return "https://docs.google.com/presentation/d/" + driveFileId;
        } else {
            return "";
        }
    }

    public InputStream getFileContent(String driveFileId) throws IOException {
        // The caller receives the raw stored bytes and is responsible for closing the stream.
        return getDriveApiClient().files().get(driveFileId).executeMediaAsInputStream();
    }

    // Uploads the file as a Google document, exports it in the requested format and removes the temporary upload
    public InputStream getFileContentConverted(String sourceFilePath, GoogleDriveFileContentFormat format) throws IOException {
        File sourceFile = new File(sourceFilePath);
        com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
        fileMetadata.setName(sourceFile.getName());
        // Setting the target type to a Google Docs document makes Drive convert the upload on
        // import, and export works only from such a converted document.
        fileMetadata.setMimeType("application/vnd.google-apps.document");

        // The source is always declared as a Word document, whatever its actual extension.
        FileContent mediaContent =
            new FileContent(
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document", sourceFile);

        com.google.api.services.drive.model.File file2 = getDriveApiClient()
            .files()
            .create(fileMetadata, mediaContent)
            .setFields("id")
            .execute();

        // The export request runs while the temporary copy still exists, so the deletion below
        // comes after it.
        var inputStream = getDriveApiClient()
            .files().export(file2.getId(), format.getMimetype())
            .executeMediaAsInputStream();
        // The temporary copy is deleted before returning. If deletion throws, the export stream is
        // closed and not handed back.
        try {
            deleteFileFromGoogleDrive(file2.getId());
        } catch (IOException e) {
            inputStream.close();
            throw e;
        }
        return inputStream;
    }

    /**
     * Builds a service-account JSON document from the stored fields, using the decrypted private
     * key. Each value is placed between quotes exactly as stored, without escaping.
     */
    private String createJsonCredentials(GoogleApiAuthentication authentication) {
        return "{" +
                "\"type\": \"" + authentication.getType() + "\"," +
                "\"project_id\": \"" + authentication.getProjectId() + "\"," +
                "\"private_key_id\": \"" + authentication.getPrivateKeyId() + "\"," +
                "\"private_key\": \"" + authentication.getDecryptedPrivateKey() + "\"," +
                "\"client_email\": \"" + authentication.getClientEmail() + "\"," +
                "\"client_id\": \"" + authentication.getClientId() + "\"," +
                "\"auth_uri\":\"" + authentication.getAuthUri() + "\"," +
                "\"token_uri\": \"" + authentication.getTokenUri() + "\"," +
                "\"auth_provider_x509_cert_url\": \"" + authentication.getAuthProviderX509CertUrl() + "\"," +
                "\"client_x509_cert_url\": \"" + authentication.getClientX509CertUrl() + "\"" +
            "}";
    }
}
