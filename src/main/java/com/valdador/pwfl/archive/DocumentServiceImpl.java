/*
 * Handles archive documents as a layer over their backing WfFile: adding, updating, deleting and
 * attaching act on the file through FileService, FileSaver or the activity document service, and
 * the document is read back through DocumentFinder by file id and document class id. Updates write
 * index values through the file service and then set the expired flag in the class's index table
 * with SQL. Some operations follow a file's version chain up to its oldest ancestor or to its
 * newest version.
 */
package com.valdador.pwfl.archive;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.archive.exception.DocumentNotFoundException;
import com.valdador.pwfl.archive.util.AddDocumentResultMeta;
import com.valdador.pwfl.archive.util.AddFileResultMeta;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.workflow.activity.ActivityDocumentService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.hibernate.SQLQuery;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Service
@Transactional
@Provides(DocumentService.class)
public class DocumentServiceImpl implements DocumentService {

    @Autowired
    private FileService fileService;

    @Autowired
    private FileSaver saver;

    @Autowired
    private DocumentFinder documentFinder;

    @Autowired
    private QueryExecutor executor;

    @Autowired
    private ActivityDocumentService ads;

    @Autowired
    private MessageHelperBean messageHelper;

    public AddDocumentResultMeta addDocumentWithMetaResult(DocumentDefinition definition) {
        // Saves through the saver FileService returns, not the injected saver field, then reads
        // the document back by the new file's id and class and passes on whether the save became a
        // new version.
        AddFileResultMeta result = fileService.getFileSaver().addFileWithMetaResult(definition);
        WfFile file = result.getFile();
        WfDocument document = documentFinder.findByFileId(file.getId(), file.getDocumentClass().getId());
        return AddDocumentResultMeta.builder()
                .document(document)
                .savedAsNewVersion(result.getSavedAsNewVersion())
                .build();
    }

    @Override
    public WfDocument addDocument(DocumentDefinition definition) {
        return addDocumentWithMetaResult(definition).getDocument();
    }

    @Override
    public WfDocument getDocument(Long documentId, Long documentClassId) {
        return documentFinder.getDocument(documentId, documentClassId);
    }

    @Override
    public void updateDocument(WfDocument document) {
        List<IndexInfo> indexes = document.getIndexes();
        // Index values are written first, then the expired flag, both inside the class-level
        // transaction.
        Map<Long, Object> indexValues = convertIndexes(indexes);
        Long fileId = document.getFile().getId();
        fileService.changeFileIndexes(fileId, indexValues);
        changeExpiration(document);
    }

    private void changeExpiration(WfDocument document) {
    	// The table name is built from the class id, so class 7 updates pm_idx0007; the flag is
    	// stored as 1 when expired and 0 otherwise.
    	SQLQuery sql = executor.createSQLQuery("update pm_idx000" + document.getDocumentClassId() + " set expired=:expired where id=:id");
    	sql.setParameter("id", document.getId());
    	int expired = 0;
    	if(document.isExpired()) {
    		expired=1;
    	}
    	sql.setParameter("expired", expired);
    	sql.executeUpdate();
	}

	private Map<Long, Object> convertIndexes(List<IndexInfo> indexes) {
        // Keys are index ids; if two entries share an id, the later value wins.
        Map<Long, Object> indexValues = new HashMap<>();
        for(IndexInfo indexInfo : indexes) {
            indexValues.put(indexInfo.getId(), indexInfo.getValue());
        }
        return indexValues;
    }

    public void deleteDocument(Long documentId, Long documentClassId) {
        WfDocument doc = getDocument(documentId, documentClassId);
        deleteDocument(doc);
    }

    @Override
    public void deleteDocument(WfDocument document) {
        fileService.deleteFile(document.getFile().getId());
    }

    @Override
    public void deleteAllDocumentVersions(WfDocument document) {
        WfFile theOldestFile = fileService.getFile(document.getFile().getId(), "version");

        WfFileVersion version = fileService.getVersionForFile(theOldestFile.getId());
        boolean isNext =  true;
        WfFile parentFile = version.getParentFile();

        while(isNext) {
            if(parentFile == null) {
                isNext = false;
                break;
            }

            theOldestFile = parentFile;
            parentFile = fileService.getVersionForFile(parentFile.getId()).getParentFile();
        }

        fileService.deleteFile(theOldestFile.getId());
    }

    public void attachDocumentToProcess(Long documentId, Long documentClassId, String userName, String processId,
            String activityId) {
        WfDocument doc = getDocument(documentId, documentClassId);

        // The id-based overloads turn a missing document into DocumentNotFoundException, while the
        // object overload asserts non-null and throws IllegalArgumentException.
        if(doc == null) {
            throw new DocumentNotFoundException("Document with id " +
            		documentId + " doesn't exist.");
        }

        attachDocumentToProcess(doc, userName, processId, activityId, false);
    }

    @Override
    public void attachDocumentToProcess(WfDocument document, String userName, String processId, String activityId) {
        // Passes acceptClosed as false; only the five-argument overload lets callers set it.
        attachDocumentToProcess(document, userName, processId, activityId, false);
    }

    public void attachDocumentToProcess(WfDocument document, String userName, String processId, String activityId,boolean acceptClosed) {
        Assert.notNull(document, "[Assertion failed] - this argument is required; it must not be null");
        WfFile file = document.getFile();
        saver.attachFileToProcess(file.getId(), userName, processId, activityId,acceptClosed);
    }

    public void detachDocumentFromProcess(Long documentId, Long documentClassId, String processId) {
        WfDocument doc = getDocument(documentId, documentClassId);

        if(doc == null) {
            throw new DocumentNotFoundException("Document with id " +
            		documentId + " doesn't exist.");
        }

        detachDocumentFromProcess(doc, processId);
    }

    public void detachDocumentFromProcess(WfDocument document, String processId) {
        ads.detachDocument(document, processId);
    }

	public void detachDocumentFromActivity(WfDocument document, String processId, String activityId) {
		ads.detachDocumentFromActivity(document, processId, activityId);
	}

	@Override
	@Transactional
	public WfDocument getDocument(Long fileId) {
	    // The file is loaded with its version so the newest file in its chain can be reached; the
	    // result is the document of that newest file, looked up in the given file's class, so an
	    // older file id still yields the current document.
	    WfFile file = Optional.ofNullable(fileService.getFile(fileId, "version"))
                .orElseThrow(() -> new DocumentNotFoundException(
                        messageHelper.getMessage("Plik_nie_istnieje", fileId)
                ));
		WfFile newestFile = fileService.getFile(file.getVersion().getNewestFile().getId());
		Long dcId = file.getDocumentClass().getId();
		return documentFinder.findByFileId(newestFile.getId(), dcId);
	}

}
