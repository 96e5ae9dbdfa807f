package com.talrarex.database.files;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentDataService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.archive.WfFileVersion;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;

import java.util.HashMap;
import java.util.Map;

import org.enhydra.shark.api.SharkTransaction;

/**
 * Reads the versions of archived files for the older document API.
 */
public class FileVersionsManager {

	/**
	 * The document of the newest version of the file in the class, seen by the user, or null when
	 * the class holds no document for it.
	 */
	public ExtendedDocumentData findNewestVersion(Long fileId, String user, String docClassId) {
		WfFileVersion version = FinderFactory.getFileFinder().getVersionForFile(fileId);
		Long newestId = version != null && version.getNewestFile() != null ? version.getNewestFile().getId() : fileId;
		WfDocument document = FinderFactory.getDocumentFinder().findByFileId(newestId, Long.valueOf(docClassId));
		if (document == null) {
			return null;
		}
		ExtendedDocumentData data = SpringContext.getBean(DocumentDataService.class).fill(new ExtendedDocumentData(user), document);
		WfFile file = document.getFile();
		WfFileVersion newest = newestId.equals(fileId) ? version : FinderFactory.getFileFinder().getVersionForFile(newestId);
		if (newest != null) {
			data.setFileVersions(new FileVersions(file.getId(), newest.getNewestFile() != null ? newest.getNewestFile().getId() : 0L,
					newest.getVersion(), newest.getState()));
		} else {
			data.setFileVersions(new FileVersions(file.getId(), 0L, 1, FileVersions.State.STATE_READY.toString()));
		}
		data.setOwner(file.getUploader());
		data.setDescription(file.getDescription());
		data.setSize(file.getSize());
		data.setDate(file.getFileDate());
		data.setOrg_name(file.getFileName());
		return data;
	}

	/**
	 * Saves the index values (keyed by index id) of a stored file of the class, or, where asked and
	 * the values match exactly one other document of the class, makes the file that document's
	 * next version (FileService.changeFileIndexesWithResult). The file service keeps its own
	 * transaction, so the engine transaction is not needed.
	 */
	public static DocumentActionResult saveIndexesOrNewVersion(SharkTransaction st, long fileId, String userName, String docClassId,
			HashMap<String, Object> documentFormIdxs, DocumentClass dc, boolean saveAsNewVersionIfPossible) {
		return saveIndexesOrNewVersion(fileId, userName, docClassId, documentFormIdxs, dc, saveAsNewVersionIfPossible);
	}

	public static DocumentActionResult saveIndexesOrNewVersion(long fileId, String userName, String docClassId,
			HashMap<String, Object> documentFormIdxs, DocumentClass dc, boolean saveAsNewVersionIfPossible) {
		Map<Long, Object> indexes = new HashMap<>();
		documentFormIdxs.forEach((indexId, value) -> indexes.put(Long.valueOf(indexId), value));
		ServiceFactory.getFileService().changeFileIndexesWithResult(fileId, indexes, saveAsNewVersionIfPossible);
		return new DocumentActionResult(FinderFactory.getDocumentFinder().findByFileId(fileId, dc.getId()).getId());
	}

	/**
	 * The document that holds the file once its indexes are saved.
	 */
	public static class DocumentActionResult {

		private final long documentId;

		public DocumentActionResult(long documentId) {
			this.documentId = documentId;
		}

		public long getDocumentId() {
			return documentId;
		}
	}
}
