/*
 * Connects archived WfFile records to OneDrive items through GraphApi and mirrors the sharing
 * grants as OneDriveItemGrant rows through the DAO. A blank OneDriveItemId on a file means it is
 * not on OneDrive. Each method either uploads the file first or requires that id to be present. A
 * permanent upload stores the id on the file. Preview and conversion instead upload a temporary
 * item that is deleted afterwards and never saved. Granting replaces remote and stored grants
 * together. Checking content back in creates a new file version, and the item id and grants then
 * move to it.
 */
package com.valdador.pwfl.microsoft.graph.onedrive.service;

import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.microsoft.graph.GraphApi;
import com.valdador.pwfl.microsoft.graph.onedrive.dao.OneDriveItemGrantDao;
import com.valdador.pwfl.microsoft.graph.onedrive.domain.OneDriveItemGrant;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.ThreadPoolExecutor;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.archiver.ZipArchiverManager;
import com.valdador.pwfl.workflow.cipher.CipherManager;
import com.valdador.pwfl.workflow.form.documentview.graphapi.onedrive.OneDriveItemContentFormat;
import com.valdador.pwfl.workflow.form.documentview.graphapi.onedrive.OneDriveItemGrantDto;
import com.valdador.pwfl.workflow.form.documentview.graphapi.onedrive.exception.OneDriveAddGrantsException;
import com.valdador.pwfl.workflow.form.documentview.graphapi.onedrive.exception.OneDriveFileNotExistsException;
import com.valdador.pwfl.workflow.form.documentview.graphapi.onedrive.exception.OneDriveRemoveGrantsException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.naming.NoPermissionException;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class OneDriveInternalServiceImpl implements OneDriveInternalService {

    @Autowired
    private MessageHelperBean messageHelper;

    @Autowired
    private GraphApi graphApi;

    @Autowired
    private FileService fileService;

    @Autowired
    private OneDriveItemGrantDao oneDriveItemGrantDao;

    @Override
    public String generateLinkToOneDriveFilePreview(WfFile file) throws IOException {
        String oneDriveItemId = file.getOneDriveItemId();
        if (StringUtils.isBlank(oneDriveItemId)) {
            // Temporary upload: the id is not saved on the file, and the item is deleted in the
            // background.
            oneDriveItemId = uploadFile(file, false);
            if (StringUtils.isNotBlank(oneDriveItemId)) {
                // oneDriveItemId is reassigned above, so the lambda needs an effectively final
                // copy.
                String finalOneDriveItemId = oneDriveItemId;
                ThreadPoolExecutor.submit(() -> deleteFileFromOneDriveWithDelay(file.getId(), finalOneDriveItemId));
            }
        }
        if (StringUtils.isNotBlank(oneDriveItemId)) {
            return graphApi.generateShortLivePreviewLink(oneDriveItemId);
        }
        // Reached only when the upload returned a blank id.
        return "";
    }

    @Override
    public void uploadFileToOneDrive(WfFile file, Boolean enableTrackChanges) throws IOException {
        String oneDriveItemId = file.getOneDriveItemId();
        if (StringUtils.isBlank(oneDriveItemId)) {
            // Runs only when the file has no item yet. An existing item is kept even if the
            // archived content changed.
            oneDriveItemId = uploadFile(file, enableTrackChanges);
            // Saving the id lets later grant, link and check-in calls find the same item.
            file.setOneDriveItemId(oneDriveItemId);
            fileService.updateFile(file);
        }
    }

    @Override
    public String generateLinkToOneDriveFile(WfFile file, String userName) throws NoPermissionException {
        String oneDriveItemId = file.getOneDriveItemId();

        if (StringUtils.isBlank(oneDriveItemId)) {
            log.warn("Can not generate link to One Drive file because file id = " + file.getId() + " not exists in one drive disk.");
            throw new ServiceException(messageHelper.getMessage("file_not_exists_on_one_drive"));
        }

        // A missing grant row for this file and user means the user gets no link.
        Optional<OneDriveItemGrant> oneDriveItemGrant = oneDriveItemGrantDao.getByFileAndUser(file, userName);

        if (oneDriveItemGrant.isEmpty()) {
            log.info("User " + userName + " does not have permissions to One Drive file (OneDriveItemId=" + oneDriveItemId + ") for file id = " + file.getId());
            throw new NoPermissionException(messageHelper.getMessage("Brak_uprawnien"));
        }

        // The link is for the item itself. It does not depend on the user once the check above
        // passes.
        return graphApi.generateOneDriveItemLink(oneDriveItemId);
    }

    /**
     * Runs on a pool thread and waits 10 000 ms before deleting the temporary item. The id is set
     * only on a freshly loaded copy, and both flags are false. The temporary id is therefore never
     * written to the database, and stored grants stay untouched.
     */
    private Boolean deleteFileFromOneDriveWithDelay(Long fileId, String oneDriveItemId) throws InterruptedException {
        Thread.sleep(10000);
        WfFile file = fileService.getFile(fileId);
        file.setOneDriveItemId(oneDriveItemId);
        deleteFileFromOneDrive(file, false, false);
        return true;
    }

    @Override
    public List<OneDriveItemGrantDto> getGrantsFromOneDriveFile(WfFile file) {
        // Copies only type, email and the sign-in flag. The stored url is not included.
        return oneDriveItemGrantDao.getByFile(file).stream()
                .map(grant -> OneDriveItemGrantDto.builder()
                        .type(grant.getType())
                        .email(grant.getEmail())
                        .requireSignInToView(grant.getRequireSignInToView())
                        .build()
                )
                .collect(Collectors.toList());
    }

    @Override
    public void addGrantsToOneDriveFile(WfFile file, List<OneDriveItemGrantDto> grants, Boolean enableTrackChanges) throws IOException, OneDriveAddGrantsException, OneDriveFileNotExistsException, OneDriveRemoveGrantsException {
        String oneDriveItemId = file.getOneDriveItemId();
        // When file in One Drive does not exists then upload this file to One Drive disk
        if (StringUtils.isBlank(oneDriveItemId)) {
            // This saves the new id on the same file object, so the later calls read it from the
            // file.
            uploadFileToOneDrive(file, enableTrackChanges);
        }

        // Remove old grants from database and grants which are in One Drive "folder"
        removeGrantsFromOneDriveFile(file);
        try {
            graphApi.addGrants(file.getOneDriveItemId(), grants);
            // The database rows are written only after the remote grants succeed.
            addOneDriveGrantsToBase(file, grants);
        } catch (OneDriveAddGrantsException e) {
            // When cannot add grants to file then remove grants from the file
            // and rethrow OneDriveAddGrantsException exception
            removeGrantsFromOneDriveFile(file);
            throw e;
        }
    }

    @Override
    public void removeGrantsFromOneDriveFile(WfFile file) throws OneDriveFileNotExistsException, OneDriveRemoveGrantsException {
        String oneDriveItemId = file.getOneDriveItemId();
        // When file in One Drive does not exists then throw OneDriveFileNotExistsException exception
        if (StringUtils.isBlank(oneDriveItemId)) {
            throw new OneDriveFileNotExistsException(file.getId());
        }

        // Remote grants are removed first. If that call throws, the stored rows are kept.
        graphApi.removeGrants(oneDriveItemId);
        removeOneDriveGrantsFromBase(file);
    }

    @Transactional
    @Override
    public Long updateFileContentFromOneDrive(WfFile file, String processId, String activityId, String userName) throws Exception {
        DocumentDefinition definition = new DocumentDefinition();
        definition.setFileName(file.getFileName());
        definition.setDescription(file.getDescription());
        definition.setUserName(userName);
        definition.setProcessId(processId);
        definition.setActivityId(activityId);
        if (StringUtils.isBlank(file.getOneDriveItemId())) {
            throw new Exception("The file is not located on OneDrive. " +
                    "The file is placed on OneDrive when the first permissions are granted");
        }

        // The stream stays open until checkIn has consumed it. Try-with-resources then closes it.
        try (InputStream oneDriveFileContentInputStream = graphApi.getItemContent(file.getOneDriveItemId())) {
            definition.setInputStream(oneDriveFileContentInputStream);
            Long newFileId = fileService.checkIn(definition, file.getId(), messageHelper.getMessage("file_updated_from_one_drive"));
            // The new version takes over the item id and grants, so later syncs use the new file
            // record.
            rewriteOneDriveItemIdAndDatabaseGrantsToNewFile(file, newFileId);
            return newFileId;
        }
    }

    @Override
    public void updateFileContentToOneDrive(WfFile file, InputStream content) throws IOException {
        graphApi.updateFile(file.getOneDriveItemId(), content);
    }

    @Override
    public void deleteFileFromOneDrive(WfFile file, boolean deleteGrantsFromDatabase, boolean removeOneDriveItemIdFromWfFile) {
        if (StringUtils.isBlank(file.getOneDriveItemId())) {
            String errorMsg = "Cannot delete file from one drive. File id=" + file.getId();
            log.error(errorMsg);
            throw new ServiceException(errorMsg);
        }
        // The remote item is deleted before any local state is changed.
        graphApi.deleteFileFromOneDrive(file.getOneDriveItemId());
        if (removeOneDriveItemIdFromWfFile) {
            // With the id cleared, the next upload creates a new OneDrive item.
            file.setOneDriveItemId(null);
            fileService.updateFile(file);
        }
        if (deleteGrantsFromDatabase) {
            removeOneDriveGrantsFromBase(file);
        }
    }

    @Override
    public boolean shouldRefreshDocumentFromOneDrive(WfFile file, long wasModifiedNoMoreThanSecondsAgo) {
        if (StringUtils.isBlank(file.getOneDriveItemId())) {
            String errorMsg = "Cannot check last modification file date from one drive. File id=" + file.getId();
            log.error(errorMsg);
            throw new ServiceException(errorMsg);
        }
        OffsetDateTime lastModificationFileDate = graphApi.getLastModificationDate(file.getOneDriveItemId());
        // Example: with a limit of 60 and a current time of 12:00:00 UTC, the threshold is
        // 11:59:00. A change at 11:59:30 returns true, but a change at exactly 11:59:00 returns
        // false because isAfter is strict. OffsetDateTime compares instants, so the returned
        // offset does not matter.
        return lastModificationFileDate.isAfter(OffsetDateTime.now(ZoneId.of("UTC")).minusSeconds(wasModifiedNoMoreThanSecondsAgo));
    }

    @Override
    public InputStream getOneDriveFileContent(WfFile file, OneDriveItemContentFormat format) throws IOException {
        String oneDriveItemId = file.getOneDriveItemId();
        boolean temporaryUpload = StringUtils.isBlank(oneDriveItemId);
        if (temporaryUpload) {
            oneDriveItemId = uploadFile(file, false);
        }
        InputStream content = graphApi.getItemContentConverted(oneDriveItemId, format);
        // A just uploaded item is deleted right after the converted stream is requested. An item
        // already stored on the file is kept.
        if (temporaryUpload) {
            graphApi.deleteFileFromOneDrive(oneDriveItemId);
        }
        return content;
    }

    @Override
    public InputStream convertFileByOneDrive(String sourceFilePath, OneDriveItemContentFormat format) throws IOException {
        // Uploads the path as given, with no decompression or decryption step.
        String oneDriveItemId = graphApi.uploadFileToOneDrive(sourceFilePath, false);
        InputStream content = graphApi.getItemContentConverted(oneDriveItemId, format);
        graphApi.deleteFileFromOneDrive(oneDriveItemId);
        return content;
    }

    @Override
    public boolean checkIfTrackChangesEnabled(WfFile file) throws IOException {
        // Parses the OneDrive content as a Word OOXML package. IOException propagates, while an
        // invalid package is wrapped in a RuntimeException.
        try (InputStream oneDriveFileContentInputStream = graphApi.getItemContent(file.getOneDriveItemId());
             OPCPackage opcPackage = OPCPackage.open(oneDriveFileContentInputStream);
             XWPFDocument document = new XWPFDocument(opcPackage)) {
            // A document with no settings part counts as not tracking changes.
            return document.getSettings() != null && document.isTrackRevisions();
        } catch (InvalidFormatException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    @Transactional
    public void rewriteOneDriveGrantsInBase(WfFile sourceFile, WfFile targetFile) {
        List<OneDriveItemGrant> grants = oneDriveItemGrantDao.getByFile(sourceFile);
        grants.forEach(grant -> {
            grant.setFile(targetFile);
            // Only the file reference changes. Each row keeps its email, type and url.
            oneDriveItemGrantDao.save(grant);
        });
    }

    @Override
    public void rewriteOneDriveItemId(WfFile sourceFile, WfFile targetFile) {
        // The target is saved before the source is cleared, so between the two updates both
        // records hold the same id.
        targetFile.setOneDriveItemId(sourceFile.getOneDriveItemId());
        fileService.updateFile(targetFile);
        sourceFile.setOneDriveItemId(null);
        fileService.updateFile(sourceFile);
    }

    private String uploadFile(WfFile wfFile, boolean enableTrackChanges) throws IOException {
        File file = new File(wfFile.getFullPath());
        String oneDriveItemId;
        // Plain files are uploaded from their stored path. Compressed or encrypted ones go through
        // a decoded temporary copy.
        if (!wfFile.isCompressed() && !wfFile.isEncrypted()) {
            oneDriveItemId = graphApi.uploadFileToOneDrive(wfFile.getFullPath(),enableTrackChanges);
        } else {
            file = decryptAndUnCompressFile(file, wfFile);
            try {
                oneDriveItemId = graphApi.uploadFileToOneDrive(file.getAbsolutePath(), enableTrackChanges);
            } finally {
                // The temporary copy is removed whether or not the upload succeeds.
                file.delete();
            }
        }
        return oneDriveItemId;
    }

    private File decryptAndUnCompressFile(File file, WfFile wfFile) {
        InputStream fis = null;
        OutputStream fos = null;
        File tempFile = null;
        try {
            fis = new FileInputStream(file);
            // Uncompression is applied before decryption, so the zip layer is the outer one.
            fis = ZipArchiverManager.uncompress(fis, wfFile);
            fis = CipherManager.decryptFile(fis, wfFile);

            // The temporary file sits beside the stored file. For example, a system name of
            // "abc.docx.zip" gives "abc.docx" in the same directory.
            tempFile = new File(wfFile.getPath() + wfFile.getSystemFileName().replace(".zip", ""));
            fos = new FileOutputStream(tempFile);
            IOUtils.copy(fis, fos);

            // The finally block closes the output stream after this value is chosen but before the
            // caller reads the file.
            return tempFile;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            FileUtils.deleteQuietly(tempFile);
        } finally {
            IOUtils.closeQuietly(fis);
            IOUtils.closeQuietly(fos);
        }
        throw new ServiceException("Błąd podczas dekompresji lub deszyfrowania pliku przed wrzuceniem do One Drive dla file id = " + wfFile.getId());
    }

    private void addOneDriveGrantsToBase(WfFile file, List<OneDriveItemGrantDto> grants) {
        // All rows are inserted in one Hibernate transaction. Two grants with the same email for
        // one file break the file_id_user_email_unique constraint.
        TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
            grants.forEach(grant -> {
                OneDriveItemGrant oneDriveItemGrant = new OneDriveItemGrant();
                oneDriveItemGrant.setFile(file);
                oneDriveItemGrant.setEmail(grant.getEmail());
                oneDriveItemGrant.setType(grant.getType());
                oneDriveItemGrant.setUrl(grant.getUrl());
                oneDriveItemGrant.setRequireSignInToView(grant.isRequireSignInToView());
                oneDriveItemGrantDao.save(oneDriveItemGrant);
            });
        });
        log.info(String.format("Add grants to database for file (id = %s) success", file.getId()));
    }

    private void removeOneDriveGrantsFromBase(WfFile file) {
        // Rows are looked up and deleted inside the same transaction.
        TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
            List<OneDriveItemGrant> grantsInBase = oneDriveItemGrantDao.getByFile(file);
            grantsInBase.forEach(oneDriveItemGrant -> oneDriveItemGrantDao.delete(oneDriveItemGrant));
        });
        log.info(String.format("Remove grants from database for file (id = %s) success", file.getId()));
    }

    private void rewriteOneDriveItemIdAndDatabaseGrantsToNewFile(WfFile oldFile, Long newFileId) {
        WfFile newFile = fileService.getFile(newFileId);
        // The new version takes the item id first, then the old version's id is cleared, so only
        // the new version is linked to the OneDrive item.
        newFile.setOneDriveItemId(oldFile.getOneDriveItemId());
        fileService.updateFile(newFile);

        oldFile.setOneDriveItemId(null);
        fileService.updateFile(oldFile);

        List<OneDriveItemGrant> oldFileGrants = oneDriveItemGrantDao.getByFile(oldFile);
        oldFileGrants.forEach(grant -> {
            grant.setFile(newFile);
            // Rows are reassigned with update rather than saved as new ones.
            oneDriveItemGrantDao.update(grant);
        });
    }

}
