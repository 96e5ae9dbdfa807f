/*
 * Finds the documents attached to a workflow process or activity by combining files already
 * stored, found through fileFinder, with ActivityDocumentDo entities still pending in the current
 * shark transaction. Each public method first narrows the shark transaction's pending entities to
 * the requested scope. It then runs a TransactionTemplate over the Hibernate manager htm, loads
 * the stored files, appends missing pending files through mergeFiles, and converts the combined
 * list with the inherited convertFilesToDocuments. Both methods carry @SharkTransactional and read
 * txManager.getSharkTransaction() before any Hibernate work starts.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.shark.ActivityDocumentDo;
import com.valdador.pwfl.transaction.InternalSharkTransactionManager;
import com.valdador.pwfl.transaction.SharkTransactional;
import com.valdador.pwfl.util.QueryExecutor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.stereotype.Service;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

@Service("sharkDocumentFinder")
public class SharkDocumentFinderImpl extends DocumentFinderImpl {

    @Autowired
    private QueryExecutor qe;

    @Autowired
    private DocumentClassIndexFinder dcis;

    @Autowired
    private FileFinder fileFinder;

    @Autowired
    private InternalSharkTransactionManager txManager;
    
    @Autowired
    HibernateTransactionManager htm;

    @Override
    @SharkTransactional
    public List<WfDocument> getDocumentsFromActivity(final String processId, String activityId, final String... joins) {

        // Documents added in the current shark transaction are read from it
        // and merged with the files found below.
        final List<ActivityDocumentDo> docs = txManager.getSharkTransaction().getEntities(ActivityDocumentDo.class);
        // Matches are gathered in a separate list because removing from docs inside the for-each
        // loop would throw ConcurrentModificationException. An entity failing both tests is added
        // twice, which removeAll tolerates.
        List<ActivityDocumentDo> toRemove = new ArrayList<>();
        for (ActivityDocumentDo activityDocumentDo : docs) {
            if (!Objects.equals(activityDocumentDo.getProcessId(), processId)) {
                toRemove.add(activityDocumentDo);
            }
            // A blank activity id marks a process-level document, so it is excluded here;
            // getDocumentsFromProcess keeps exactly those entities.
            if (StringUtils.isBlank(activityDocumentDo.getActivityId())
                    || !activityDocumentDo.getActivityId().equals(activityId)) {
                toRemove.add(activityDocumentDo);
            }
        }
        docs.removeAll(toRemove);

        // The file lookup and conversion run in their own Hibernate transaction, and execute
        // returns the callback's list unchanged.
        TransactionTemplate tt = new TransactionTemplate(htm);
        List<WfDocument> documents = tt.execute(new TransactionCallback<List<WfDocument>>() {
            @Override
            public List<WfDocument> doInTransaction(TransactionStatus status) {
                List<WfFile> files = fileFinder.getDocumentsFromActivity(processId, activityId, joins);

                mergeFiles(files, docs);

                return convertFilesToDocuments(files, joins);
            }
        });

        return documents;
    }

    @Override
    @SharkTransactional
    public List<WfDocument> getDocumentsFromProcess(final String processId, final String... joins) {

        // Documents added in the current shark transaction are read from it
        // and merged with the files found below.
        final List<ActivityDocumentDo> docs = txManager.getSharkTransaction().getEntities(ActivityDocumentDo.class);
        // Keeps only process-level entities of this process, meaning those with a blank activity
        // id. processId must be non-null because equals is called on it.
        docs.removeIf(activityDocumentDo -> !processId.equals(activityDocumentDo.getProcessId()) || StringUtils.isNotBlank(activityDocumentDo.getActivityId()));

        TransactionTemplate tt = new TransactionTemplate(htm);
        List<WfDocument> documents = tt.execute(new TransactionCallback<List<WfDocument>>() {
            @Override
            public List<WfDocument> doInTransaction(TransactionStatus status) {
                List<WfFile> files = fileFinder.getDocumentsFromProcess(processId, joins);

                mergeFiles(files, docs);

                return convertFilesToDocuments(files, joins);
            }
        });

        return documents;
    }

    /**
     * Appends to files, in place, the file of each pending document whose id is not yet present;
     * stored files keep their order and new ones follow in docs order. Example: stored ids {1, 2}
     * and pending file ids 2, 3, 3 fetch file 3 once, giving 1, 2, 3.
     */
    private void mergeFiles(List<WfFile> files, List<ActivityDocumentDo> docs) {
        Set<Long> fileIds = new HashSet<>();

        for (WfFile file : files) {
            fileIds.add(file.getId());
        }

        for (ActivityDocumentDo add : docs) {
            if (!fileIds.contains(add.getFileId())) {
                WfFile file = fileFinder.get(add.getFileId());
                files.add(file);
                // Adding the id here stops a second pending entry with the same file id from
                // loading and appending it again.
                fileIds.add(file.getId());
            }
        }
    }
}
