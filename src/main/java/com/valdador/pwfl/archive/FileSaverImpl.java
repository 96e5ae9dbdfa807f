/*
 * Writes uploaded content to the archive directory of its document class and records it in the
 * database, then ties it to workflow processes. The private storeFile serves both entry points: it
 * saves the bytes under a random UUID name and creates the WfFile with its WfFileVersion.
 * addFileWithMetaResult then adds the file's index-table row, sets its index values and may attach
 * it to a process; checkIn closes the parent's version and moves the index row, newest-version
 * pointers and process attachments over to the new file.
 */
package com.valdador.pwfl.archive;

import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.archive.util.AddFileResultMeta;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.shark.ActivityDocumentDo;
import com.valdador.pwfl.transaction.ExtendedSharkTransaction;
import com.valdador.pwfl.transaction.support.SharkTransactionInternalUtils;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.exception.ServiceException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;
import java.util.UUID;

import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.hibernate.SQLQuery;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores files in the directory of their document class, with a version record and a row in the
 * class's index table (pm_idx000 followed by the class id), and attaches them to processes and
 * activities through the engine transaction (pm_activity_document).
 */
@Service
public class FileSaverImpl implements FileSaver {

	@Autowired
	private DocumentClassService documentClassService;
	@Autowired
	private ArchiveStorageService archiveStorageService;
	@Autowired
	private FileService fileService;
	@Autowired
	private WfFileDao fileDao;
	@Autowired
	private WfFileVersionDao fileVersionDao;
	@Autowired
	private QueryExecutor queryExecutor;

	/**
	 * The index values go through the file service (types, patterns); an index that the class does
	 * not hold is refused before the file is stored. Where the values match exactly one other file
	 * of the class, the new file becomes that file's next version, as the result says.
	 */
	@Override
	@Transactional
	public AddFileResultMeta addFileWithMetaResult(DocumentDefinition definition) {
		if (definition.getDocumentClassId() != null) {
			fileService.convertIndexTypes(definition.getIndexes(), definition.getDocumentClassId());
		}
		WfFile file = storeFile(definition, null, null);
		try {
			// Each class has its own index table named by appending its id, e.g. class 42 gives
			// pm_idx00042; the row starts with the file id only, and the values are written next.
			SQLQuery insert = queryExecutor.getSession().createSQLQuery(
					"insert into pm_idx000" + file.getDocumentClass().getId() + " (fileid) values (:fileId)");
			insert.setParameter("fileId", file.getId());
			insert.executeUpdate();
			// Passing true permits the new-version outcome; the returned flag goes into the result
			// unchanged.
			boolean savedAsNewVersion = fileService.changeFileIndexesWithResult(file.getId(), definition.getIndexes(), true);
			if (definition.getProcessId() != null) {
				// Passing false makes a closed process refuse the attachment, which fails the
				// whole add.
				attachFileToProcess(file.getId(), definition.getUserName(), definition.getProcessId(), definition.getActivityId(), false);
			}
			return new AddFileResultMeta(file, savedAsNewVersion);
		} catch (RuntimeException e) {
			// A RuntimeException rolls the database rows back, but not the file on disk, so it is
			// deleted here before rethrowing.
			new File(file.getPath() + file.getSystemFileName()).delete();
			throw e;
		}
	}

	/**
	 * The new file takes over the parent's index row, version chain and process attachments.
	 */
	@Override
	@Transactional
	public Long checkIn(DocumentDefinition definition, Long parentFileId, String comment) {
		WfFile parent = fileDao.get(parentFileId);
		if (parent == null) {
			throw new ServiceException("W systemie nie istnieje plik o id:" + parentFileId);
		}
		WfFileVersion parentVersion = parent.getVersion();
		// Without a class of its own the new version stays in the parent's class.
		if (definition.getDocumentClassId() == null) {
			definition.setDocumentClassId(parent.getDocumentClass().getId());
		}
		WfFile file = storeFile(definition, parent, comment);
		Date now = new Date();
		// The parent's version is marked replaced now, its check-out released and its state set
		// back to ready.
		parentVersion.setReplaceDate(now);
		parentVersion.setCheckOutDate(null);
		parentVersion.setCheckOutUserName(null);
		parentVersion.setState(WfFileVersion.State.STATE_READY.toString());
		fileVersionDao.update(parentVersion);
		// Flush writes the pending saves and this update first, so the native SQL below sees the
		// new rows.
		queryExecutor.getSession().flush();
		// Both statements repoint what named the old newest file: the class index row, and every
		// pm_file_versions row whose newest_fileid held it.
		for (String query : new String[] {
				"update pm_idx000" + parent.getDocumentClass().getId() + " set fileid=:newFileId where fileid=:oldFileId",
				"update pm_file_versions set newest_fileid=:newFileId where newest_fileid=:oldFileId" }) {
			SQLQuery sql = queryExecutor.getSession().createSQLQuery(query);
			sql.setParameter("newFileId", file.getId());
			// Native updates don't refresh loaded entities, so this still yields the old id on the
			// second pass.
			sql.setParameter("oldFileId", parentVersion.getNewestFile().getId());
			sql.executeUpdate();
		}
		updateAttachedFileToProcess(file.getId(), parentFileId, definition.getUserName());
		return file.getId();
	}

	@Override
	public void attachFileToProcess(Long fileId, String userName, String processId, String activityId, boolean acceptClosed) {
		User user = FinderFactory.getUserFinder().findByUserName(userName);
		if (user == null) {
			throw new ServiceException("User [" + userName + "] does not exist");
		}
		TransactionWrapper.get().doInSharkTransaction(transaction -> {
			ExtendedSharkTransaction st = SharkTransactionInternalUtils.getAsExtendedSharkTransaction(transaction);
			WfProcess process = SharkFunctions.getWfProcess(st, processId);
			if (process == null) {
				throw new ServiceException("Process [" + processId + "] does not exist");
			}
			// Any state starting with "closed" counts as closed; acceptClosed skips the check.
			if (!acceptClosed && process.state(st).startsWith("closed")) {
				throw new ServiceException("Process [" + processId + "] is closed");
			}
			ActivityDocumentDo document = new ActivityDocumentDo(processId, activityId, user.getObjectId(), fileId, fileId, new Date(), true);
			document.setProcId(SharkTransactionInternalUtils.getProcessObjectId(processId, st));
			// The activity's internal id is set only when an activity is named; otherwise the file
			// hangs on the process alone.
			if (activityId != null) {
				document.setActId(SharkTransactionInternalUtils.getActivityObjectId(processId, activityId, st));
			}
			st.addEntity(document);
		});
	}

	@Override
	@Transactional
	public void updateAttachedFileToProcess(Long newFileId, Long oldFileId, String userName) {
		// Every attachment row of the old file, in any process or activity, now points to the new
		// one.
		SQLQuery sql = queryExecutor.getSession().createSQLQuery("update pm_activity_document set fileid=:newFileId where fileid=:oldFileId");
		sql.setParameter("newFileId", newFileId);
		sql.setParameter("oldFileId", oldFileId);
		sql.executeUpdate();
	}

	/**
	 * Writes the content under a generated name in the class's directory and saves the file with
	 * its version record: the first of its chain, or the one after the parent's.
	 */
	private WfFile storeFile(DocumentDefinition definition, WfFile parent, String comment) {
		DocumentClass documentClass = documentClassService.get(definition.getDocumentClassId(), "directory");
		if (documentClass == null) {
			throw new ServiceException("Document class [" + definition.getDocumentClassId() + "] does not exist");
		}
		String path = archiveStorageService.getDirectoryPath(documentClass.getDirectory());
		// A separator is added when missing, e.g. /archive/dc becomes /archive/dc/ on Unix, so
		// path plus the UUID names the file.
		if (!path.endsWith("/") && !path.endsWith(File.separator)) {
			path += File.separator;
		}
		String guid = UUID.randomUUID().toString();
		File target = new File(path + guid);
		try {
			// Files.copy refuses an existing target and leaves the input stream open, so the
			// caller still owns and closes it.
			Files.createDirectories(target.getParentFile().toPath());
			Files.copy(definition.getInputStream(), target.toPath());
		} catch (IOException e) {
			throw new ServiceException(e);
		}
		WfFile file = new WfFile();
		file.setFileName(definition.getFileName());
		file.setSystemFileName(guid);
		file.setPath(path);
		file.setDescription(definition.getDescription());
		file.setFileDate(new Date());
		file.setSize(target.length());
		file.setUploader(definition.getUserName());
		file.setGuid(guid);
		file.setDocumentClass(documentClass);
		// The file is saved first so the version row can refer to it.
		fileDao.save(file);
		WfFileVersion version = new WfFileVersion();
		version.setFile(file);
		version.setNewestFile(file);
		version.setParentFile(parent);
		// The first version is 1; a check-in numbers one above the parent, e.g. 3 gives 4, so the
		// parent must have a version record.
		version.setVersion(parent == null ? 1 : parent.getVersion().getVersion() + 1);
		version.setComment(comment);
		version.setCheckInDate(new Date());
		fileVersionDao.save(version);
		file.setVersion(version);
		return file;
	}
}
