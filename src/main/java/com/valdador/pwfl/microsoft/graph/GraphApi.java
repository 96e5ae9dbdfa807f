/*
 * Wraps Microsoft Graph drive operations on one configured user's OneDrive: uploading a local file
 * (optionally with Word track changes switched on first), replacing, deleting and downloading
 * content, building preview and browser links, and granting or revoking sharing permissions. Each
 * request chain calls getGraphClient before getUserId, so the lazily built client has filled in
 * the user id by the time it is read. The item id returned by uploadFileToOneDrive is the key that
 * the other methods take.
 */
package com.valdador.pwfl.microsoft.graph;

import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.models.DriveItemInviteParameterSet;
import com.microsoft.graph.models.DriveItemPreviewParameterSet;
import com.microsoft.graph.models.DriveRecipient;
import com.microsoft.graph.models.ItemPreviewInfo;
import com.microsoft.graph.models.Permission;
import com.microsoft.graph.models.SharingLink;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.DriveItemInviteCollectionPage;
import com.microsoft.graph.requests.DriveItemInviteCollectionRequest;
import com.microsoft.graph.requests.DriveItemRequestBuilder;
import com.microsoft.graph.requests.GraphServiceClient;
import com.microsoft.graph.requests.PermissionCollectionPage;
import com.microsoft.graph.requests.PermissionCollectionRequest;
import com.valdador.pwfl.workflow.form.documentview.graphapi.onedrive.OneDriveItemContentFormat;
import com.valdador.pwfl.workflow.form.documentview.graphapi.onedrive.OneDriveItemGrantDto;
import com.valdador.pwfl.workflow.form.documentview.graphapi.onedrive.exception.OneDriveAddGrantsException;
import com.valdador.pwfl.workflow.form.documentview.graphapi.onedrive.exception.OneDriveRemoveGrantsException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.OffsetDateTime;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GraphApi {

    private static final Logger log = LoggerFactory.getLogger(GraphApi.class);

    @Autowired
    private GraphApiClient graphApiClient;

    /**
     * The whole file is read into memory and PUT to "<directory>/<base name>-<epoch
     * millis><extension>". For example, "/tmp/contract.docx" uploaded at time 12345 goes to
     * "<directory>/contract-12345.docx", and a file with no extension gets ".docx". The method
     * returns the new Graph item id.
     */
    public String uploadFileToOneDrive(String filePath, Boolean enableTrackChanges) throws IOException {
        InputStream inputStream;
        // Boolean.TRUE.equals treats a null flag as false, so null uploads the file unchanged.
        if (Boolean.TRUE.equals(enableTrackChanges)) {
            inputStream = getFileWithEnabledTrackChanges(filePath);
        } else {
            inputStream = new FileInputStream(filePath);
        }

        // The millisecond suffix means uploading the same file again normally creates a new path
        // instead of replacing the earlier item.
        long time = new Date().getTime();
        String extension = FilenameUtils.getExtension(filePath);
        extension = StringUtils.isNotBlank(extension) ? "." + extension : ".docx";
        String fileName = FilenameUtils.getBaseName(filePath);
        String newFileName = graphApiClient.getFilesDirectoryName() + "/" + fileName + "-" + time + extension;
        DriveItem uploadedItem;
        try {
            uploadedItem = getGraphClient().users(getUserId())
                    .drive()
                    .root()
                    .itemWithPath(newFileName)
                    .content()
                    .buildRequest()
                    .put(IOUtils.toByteArray(inputStream));
        } finally {
            // The local stream is closed even when the upload throws.
            inputStream.close();
        }
        return uploadedItem.id;
    }

    /**
     * Replaces the content of an existing item with the bytes of newContent. Any failure is logged
     * and rethrown as an IOException. This method always closes newContent, so the caller must not
     * reuse it.
     */
    public void updateFile(String oneDriveItemId, InputStream newContent) throws IOException {
        try {
            InputStream contentInputStream = newContent;
            getGraphClient().users(getUserId())
                    .drive()
                    .items(oneDriveItemId)
                    .content()
                    .buildRequest()
                    .put(IOUtils.toByteArray(contentInputStream));
            log.trace("One Drive item id: " + oneDriveItemId + " updated correctly");
        } catch (Exception e) {
            log.error("Error updating One Drive item id: " + oneDriveItemId + ": " + e.getMessage(), e);
            throw new IOException("Failed to update file on OneDrive", e);
        } finally {
            if (newContent != null) {
                newContent.close();
            }
        }
    }

    /**
     * Unlike updateFile, failures here are neither caught nor wrapped and reach the caller as
     * Graph exceptions.
     */
    public void deleteFileFromOneDrive(String oneDriveItemId) {
        getGraphClient().users(getUserId())
                .drive()
                .items(oneDriveItemId)
                .buildRequest().delete();
        log.trace("One Drive item id: " + oneDriveItemId + " deleted correctly");
    }

    /**
     * Any failure is logged and yields an empty string rather than an exception, so callers must
     * check for "".
     */
    public String generateShortLivePreviewLink(String oneDriveItemId) {
        try {
            ItemPreviewInfo shortLiveLink = getGraphClient().users(getUserId())
                    .drive()
                    .items(oneDriveItemId)
                    .preview(new DriveItemPreviewParameterSet())
                    .buildRequest()
                    .post();
            return shortLiveLink.getUrl;
        } catch (Exception e) {
            log.warn("Cannot generate short view link for one drive item id: " + oneDriveItemId + ": " + e.getMessage());
            return "";
        }
    }

    /**
     * Uses the item's parent path and web URL. A parent path "/drive/root:/Folder" becomes
     * "/Folder", so the file path is "/Folder/a.docx". A web URL of the form "<site>/_layouts/..."
     * then yields "<site>/Documents/Folder/a.docx?web=1".
     */
    public String generateOneDriveItemLink(String oneDriveItemId) {
        DriveItem fileItem = getDriveItem(oneDriveItemId);
        String parentPath = fileItem.parentReference.path;
        String fileName = fileItem.name;
        String filePath = parentPath.replaceFirst("/drive/root:", "") + "/" + fileName;
        String url = fileItem.webUrl;
        // Builds the document library link from the site part of the web URL
        return url.substring(0, url.indexOf("_layout")) + "Documents" + filePath + "?web=1";
    }

    /**
     * Sends one invite per grant, each to a single recipient, and writes the resulting link back
     * into that grant's url field. Any exception stops the loop and is wrapped. Invites already
     * sent for earlier grants remain in place.
     */
    public void addGrants(String oneDriveItemId, List<OneDriveItemGrantDto> grants) throws OneDriveAddGrantsException {
        try {
            for (OneDriveItemGrantDto grant : grants) {
                List<DriveRecipient> recipients = List.of(createRecipient(grant.getEmail()));
                LinkedList<String> rolesList = new LinkedList<>();
                // Only READ and WRITE map to a role; any other type leaves the roles list empty.
                switch (grant.getType()) {
                    case READ:
                        rolesList.add("read");
                        break;
                    case WRITE:
                        rolesList.add("write");
                        break;
                }
                DriveItemInviteParameterSet driveItemInviteParameterSet = DriveItemInviteParameterSet
                        .newBuilder()
                        .withRecipients(recipients)
                        .withRoles(rolesList)
                        .withMessage(grant.getMessage())
                        .withSendInvitation(grant.isSendInvitation())
                        .withRequireSignIn(grant.isRequireSignInToView())
                        .build();
                DriveItemInviteCollectionPage result = getGraphClient().users(getUserId())
                        .drive()
                        .items(oneDriveItemId)
                        .invite(driveItemInviteParameterSet)
                        .buildRequest()
                        .post();

                // The invite response's first permission is used. When it carries no sharing link,
                // the item's own web URL is fetched and stored instead.
                SharingLink link = result.getCurrentPage().get(0).link;
                String url;
                if (link != null) {
                    url = link.webUrl;
                } else {
                    url = getDriveItem(oneDriveItemId).webUrl;
                }
                grant.setUrl(url);
            }
            log.debug("Add grants to One Drive item (ID=" + oneDriveItemId + ") success.");
        } catch (Exception e) {
            throw new OneDriveAddGrantsException(e);
        }
    }

    /**
     * Deletes the permissions one at a time. If a deletion fails, the exception is wrapped and the
     * permissions removed before it stay removed.
     */
    public void removeGrants(String oneDriveItemId) throws OneDriveRemoveGrantsException {
        try {
            // Only the first page of permissions is covered, because getPermissions does not
            // follow further pages.
            List<Permission> permissionList = getPermissions(oneDriveItemId);
            for (Permission permission : permissionList) {
                getGraphClient().users(getUserId())
                        .drive()
                        .items(oneDriveItemId)
                        .permissions(permission.id)
                        .buildRequest()
                        .delete();
            }
            log.debug("Remove grants from One Drive item (ID=" + oneDriveItemId + ") success.");
        } catch (Exception e) {
            throw new OneDriveRemoveGrantsException(e);
        }
    }

    /**
     * Returns the raw content stream; the caller owns it and must close it.
     */
    public InputStream getItemContent(String onDriveItemId) {
        return getGraphClient()
                .users(getUserId())
                .drive()
                .items()
                .byId(onDriveItemId)
                .content()
                .buildRequest()
                .get();
    }

    /**
     * Passes format.toString() as the "format" query option, so Graph returns the item's content
     * converted to that format instead of the stored bytes.
     */
    public InputStream getItemContentConverted(String onDriveItemId, OneDriveItemContentFormat format) {
        return getGraphClient()
                .users(getUserId())
                .drive()
                .items()
                .byId(onDriveItemId)
                .content()
                .buildRequest(new QueryOption("format", format.toString()))
                .get();
    }

    private DriveRecipient createRecipient(String email) {
        DriveRecipient recipient = new DriveRecipient();
        recipient.email = email;
        return recipient;
    }

    /**
     * Returns the current page only; no next-page request is made.
     */
    public List<Permission> getPermissions(String oneDriveItemId) {
        PermissionCollectionPage permissions = getGraphClient().users(getUserId())
                .drive()
                .items(oneDriveItemId)
                .permissions()
                .buildRequest()
                .get();
        return permissions.getCurrentPage();
    }

    /**
     * Costs one full metadata GET of the item.
     */
    public OffsetDateTime getLastModificationDate(String oneDriveItemId) {
        DriveItem file = getDriveItem(oneDriveItemId);
        return file.lastModifiedDateTime;
    }

    private DriveItem getDriveItem(String oneDriveItemId) {
        return getGraphClient().users(getUserId())
                .drive()
                .items(oneDriveItemId)
                .buildRequest()
                .get();
    }

    /**
     * Opens the file as an OOXML package with POI, turns on revision tracking in the document
     * settings, and returns the rewritten document as an in-memory stream. The try-with-resources
     * closes the source stream, the package and the document.
     */
    private InputStream getFileWithEnabledTrackChanges(String filePath) throws IOException {
        try (InputStream fileStream = new FileInputStream(filePath);
             OPCPackage opcPackage = OPCPackage.open(fileStream);
             XWPFDocument document = new XWPFDocument(opcPackage)) {

            // A document without a settings part cannot store the flag, so the unmodified file is
            // returned through a fresh stream.
            if (document.getSettings() == null) {
                document.close();
                log.warn("Cannot enable track changes for document " + filePath + " because document settings object is null");
                return new FileInputStream(filePath);
            }

            document.setTrackRevisions(true);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            document.write(buffer);
            return new ByteArrayInputStream(buffer.toByteArray());
        } catch (InvalidFormatException e) {
            // A file that is not a valid OOXML package is rethrown unchecked, so uploads with
            // track changes enabled fail for such files.
            throw new RuntimeException(e);
        }
    }

    private String getUserId() {
        return graphApiClient.getUserId();
    }

    /**
     * Goes through GraphApiClient every time, so the client is built on first use and a null
     * client is retried on later calls.
     */
    private GraphServiceClient getGraphClient() {
        return graphApiClient.getGraphClient();
    }

}
