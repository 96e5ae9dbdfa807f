package com.talrarex.database.files;

import com.valdador.pwfl.archive.DocumentDataService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.archive.WfFileVersion;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.SpringContext;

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
}
