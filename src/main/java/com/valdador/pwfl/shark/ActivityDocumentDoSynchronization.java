/*
 * After a workflow transaction commits, checks whether a file attached to a process has been
 * replaced by a newer file and re-attaches the newest one. afterCommit opens a Hibernate
 * transaction through TransactionWrapper, looks up FileService and FileSaver from the Spring
 * context, and follows file, then version, then newest file. The other callbacks do nothing.
 * Equality and hash code depend only on fileId.
 */
package com.valdador.pwfl.shark;

import com.valdador.pwfl.archive.FileSaver;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.archive.WfFileVersion;
import com.valdador.pwfl.transaction.ExtendedSharkTransaction;
import com.valdador.pwfl.transaction.support.SharkTransactionSynchronization;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.SpringContext;

import java.beans.ConstructorProperties;
import java.util.Objects;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityDocumentDoSynchronization implements SharkTransactionSynchronization {
    private static final Logger log = LoggerFactory.getLogger(ActivityDocumentDoSynchronization.class);
    
    /**
     * Id of the file that was attached during the transaction; it is the only state, and equals
     * and hashCode use it.
     */
    private final Long fileId;
    
    @Override
    public void beforeCommit(ExtendedSharkTransaction transaction) {
        // NOOP
    }

    @Override
    public void afterCommit() {
        log.info("Synchronizing file (id: {}) to newest file", fileId);
        TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
            FileService fileService = SpringContext.getBean(FileService.class);
            // Any missing link in the chain (file, its version, or the newest file) logs a warning
            // and ends the callback without changes.
            WfFile file = fileService.getFile(fileId, "version");
            if (file == null) {
                log.warn("Could not find file by id {}, skipping version synchronization", fileId);
                return;
            }
            
            WfFileVersion fileVersion = file.getVersion();
            if (fileVersion == null) {
                log.warn("Could not find file version for file by id {}, skipping version synchronization", fileId);
                return;
            }
            
            WfFile newestFile = fileVersion.getNewestFile();
            if (newestFile == null) {
                log.warn("Could not find newest file in file version by id {} (from file by id {}), skipping version synchronization", fileVersion.getId(), fileId);
                return;
            }
            
            var newestFileId = newestFile.getId();
            // If the newest file is the attached one, nothing is updated. Otherwise, for example
            // attached id 10 with newest id 12, updateAttachedFileToProcess(12, 10, uploader of
            // file 12) is called, passing the newer id first and the replaced id second.
            if (!Objects.equals(fileId, newestFileId)) {
                log.info("Detected newer file (id: {}) for file (id: {}) after shark transaction commit, updating already attached file in process", newestFileId, fileId);
                FileSaver fileSaver = SpringContext.getBean(FileSaver.class);
                fileSaver.updateAttachedFileToProcess(newestFile.getId(), fileId, newestFile.getUploader());
            }
        });
    }

    @Override
    public void afterCommitError(Throwable commitError) {
        // NOOP
    }

    @Override
    public void beforeRollback() {
        // NOOP
    }

    @Override
    public void afterRollback() {
        // NOOP
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof ActivityDocumentDoSynchronization other) {
            // Objects.equals treats two null fileIds as equal, matching hashCode, which also
            // accepts null.
            return Objects.equals(fileId, other.fileId);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(fileId).toHashCode();
    }

    @ConstructorProperties({ "fileId" })
    public ActivityDocumentDoSynchronization(final Long fileId) {
        this.fileId = fileId;
    }
}
