/*
 * Manages archived files: it deletes files together with their version chains, stored bytes and
 * index rows; it reads and writes per-class index values; it converts raw index input to typed
 * values; and it handles check-out and check-in. Index values live in a table per document class
 * whose name is built from the class id, and updates to it go through native SQL on the Hibernate
 * session from the query executor. Native statements that depend on entity changes flush that
 * session first. Version links are kept in file-version rows, and each version row points to its
 * chain's newest file.
 */
package com.valdador.pwfl.archive;

import com.talrarex.util.FullTextSearch.IndexFiles;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.archive.exception.InvalidIndexValueException;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.shark.ActivityDocumentDo;
import com.valdador.pwfl.transaction.ExtendedSharkTransaction;
import com.valdador.pwfl.transaction.InternalSharkTransactionManager;
import com.valdador.pwfl.util.EditableServiceImpl;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.activity.ActivityDocumentService;
import com.valdador.pwfl.workflow.archiver.ZipArchiverManager;
import com.valdador.pwfl.workflow.cipher.CipherManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.hibernate.type.StandardBasicTypes;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring registers this bean as "fileService", and the inherited base uses the WfFileDao set
 * through setDao for get, update and findByCriteria.
 */
@Service("fileService")
@Provides(FileService.class)
public class FileServiceImpl extends EditableServiceImpl<WfFile, Long, WfFileDao> implements FileService {
	/**
	 * The logger category is the interface, not this class.
	 */
	private static Logger log = Logger.getLogger(FileService.class);
	@Autowired
	private DocumentClassService dcs;
	@Autowired
	private ActivityDocumentService ads;
	@Autowired
	private DocumentClassIndexFinder dcis;
	@Autowired
	private WfFileVersionDao fvDao;
	@Autowired
	private QueryExecutor ct;
	@Autowired
	private FileSaver saver;
	/**
	 * Used only to drop pending activity-document entities of deleted files from an active
	 * workflow transaction.
	 */
	@Autowired
	InternalSharkTransactionManager stManager;

	@Autowired
	public void setDao(WfFileDao dao) {
		this.dao = dao;
	}

	@Transactional
	public void detachFileFromProcess(Long fileId, String processId) {
		ads.detachDocument(fileId, processId);
	}

	@Transactional
	public void detachFileFromActivity(Long fileId, String processId, String activityId) {
		ads.detachDocumentFromActivity(fileId, processId, activityId);
	}

	@Transactional
	public void detachFilesFromActivity(List<Long> fileIds, String processId, String activityId) {
		ads.detachDocumentsFromActivity(fileIds, processId, activityId);
	}

	@Override
	@Transactional
	public void deleteFile(Long fileId) {
		// get is the inherited lookup through the DAO.
		WfFile file = this.get(fileId);
		this.delete(file);
	}

	@Override
	@Transactional
	public void delete(WfFile file) {
		DocumentClass dc = file.getDocumentClass();
		WfFileVersion ver = file.getVersion();
		WfFile newest = ver.getNewestFile();
		WfFile parent = ver.getParentFile();
		Long newestId = newest.getId();
		if (parent != null) {
			saver.updateAttachedFileToProcess(parent.getId(), newestId, parent.getUploader());
			changeNewestFileVersion(newestId, parent.getId(), dc.getId());
			// Later steps work from the parent, so the newer-files query matches rows whose newest
			// pointer was just rewritten to the parent.
			newestId = parent.getId();
		} else {
			deleteIndexes(ver.getNewestFile().getId(), dc.getId());
		}

		List<WfFile> newerFiles = getNewerFiles(ver.getVersion(), newestId);
		for (WfFile wfFile : newerFiles) {
			// Each file loses its version row, its file on disk, its full-text entry, its file row
			// and any pending activity documents, in that order.
			fvDao.delete(wfFile.getVersion());
			File f = new File(wfFile.getFullPath());
			f.delete();
			IndexFiles.deleteFile(dc.getIndexPath(), String.valueOf(wfFile.getId()));
			dao.delete(wfFile);
			deleteActivityDocumentFromSharkTransaction(wfFile.getId());
		}
	}

	/**
	 * Matches by the chain's newest-file id, not by the parent link, and includes the given
	 * version itself (ge).
	 */
	private List<WfFile> getNewerFiles(int version, long id) {
		DetachedCriteria dc = DetachedCriteria.forClass(WfFile.class);
		dc.createAlias("version", "version");
		dc.add(Restrictions.eq("version.newestFile.id", id));
		dc.add(Restrictions.ge("version.version", version));
		return findByCriteria(dc);
	}

	private void deleteIndexes(long fileId, Long docClassId) {
		Session hs = ct.getSession();
		// Flushes pending entity changes so the native delete runs against the current state.
		hs.flush();
		String q = "delete from pm_idx000" + docClassId + "  where fileid=:fileId ";
		SQLQuery sql = hs.createSQLQuery(q);
		sql.setParameter("fileId", fileId);
		sql.executeUpdate();
	}

	private void deleteActivityDocumentFromSharkTransaction(Long fileId) {
		// Without an active workflow transaction there is nothing pending to remove.
		if (stManager.isSharkTransactionActive()) {
			ExtendedSharkTransaction st = stManager.getSharkTransaction();
			List<ActivityDocumentDo> docs = st.getEntities(ActivityDocumentDo.class);
			for (ActivityDocumentDo doc : docs) {
				if (doc.getFileId().equals(fileId)) {
					st.deleteEntity(doc);
				}
			}
		}
	}

	@Override
	@Transactional
	public Map<String, Object> getIndexData(long fileId, long dcId) {
		String query = "select * from pm_idx000" + dcId + " where fileid=:fileId";
		Session hs = ct.getSession();
		SQLQuery sql = hs.createSQLQuery(query);
		List<DocumentClassIndex> indexes = dcis.findByDocumentClass(dcId);
		String colPrefix = "idx000";
		sql.addScalar("id", StandardBasicTypes.LONG);
		sql.addScalar("fileid", StandardBasicTypes.LONG);
		sql.addScalar("expiretion_date", StandardBasicTypes.TIMESTAMP);
		sql.addScalar("expired", StandardBasicTypes.INTEGER);
		for (DocumentClassIndex dci : indexes) {
			// Column names are the prefix plus the index id, so an index with id 1000 reads column
			// idx0001000.
			sql.addScalar(colPrefix + dci.getId(), DocumentIndexQueryUtils.getIndexType(dci.getType()));
		}
		sql.setParameter("fileId", fileId);
		sql.setResultTransformer(Criteria.ALIAS_TO_ENTITY_MAP);
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> list = sql.list();
		if (list.isEmpty()) {
			log.warn("Nie znaleziono rekordu w tabeli pm_idx000" + dcId + " dla fileId=" + fileId);
			return null;
		}
		// Only the first row is used if more than one matches.
		return list.get(0);
	}

	@Override
	@Transactional
	public void changeFileIndexes(Long fileId, Map<Long, Object> indexes) {
		changeFileIndexes(fileId, indexes, false);
	}

	@Transactional
	public boolean changeFileIndexesWithResult(Long fileId, Map<Long, Object> indexes, boolean saveAsNewVersion) {
		if (indexes.isEmpty())
			return false;
		if (fileId == null) {
			throw new IllegalArgumentException("Nie podano fileId");
		}
		WfFile file = get(fileId, "documentClass");
		if (file == null) {
			throw new ServiceException("W systemie nie istnieje plik o id:" + fileId);
		}
		DocumentClass dc = file.getDocumentClass();
		Map<Long, IndexType> indexTypes = DocumentIndexQueryUtils.getIndexTypeMap(dc.getIndexes());
		// With saveAsNewVersion, the conversion adds every index of the class, so indexes missing
		// from the input are present with null values.
		indexes = convertIndexTypes(indexes, dc.getId().longValue(), saveAsNewVersion);
		indexes = dcs.executePatterns(indexes);
		if (saveAsNewVersion) {
			Map<Long, Object> indexesToSearch = new HashMap<>(indexes);
			indexesToSearch.values().removeIf(Objects::isNull); // Removes
																// null values.
			List<WfFile> files = FinderFactory.getFileFinder().findByIndexes(indexesToSearch, dc.getId());

			// Zero matches or more than one match fall through to the plain update below.
			if (files.size() == 1) {
				WfFile parentFile = files.get(0);
				if (fileId.equals(parentFile.getId())) {
					log.debug(
							"Found exactly 1 document with matching indexes, but this is the same file as given file to save as new version. Skip.");
					return false;
				}
				log.debug(
						"Found exactly 1 document with matching indexes. Saving as new version of [" + file.getId() + "]");
				// we need to move indexes from found file to saved file
				deleteIndexes(fileId, dc.getId());
				WfFileVersion parentFileVersion = parentFile.getVersion();
				Date currentDate = new Date();
				parentFileVersion.setCheckOutDate(currentDate);
				parentFileVersion.setCheckOutUserName(file.getUploader());
				parentFileVersion.setReplaceDate(currentDate);
				parentFileVersion.setNewestFile(file);

				WfFileVersion fileVersion = file.getVersion();
				fileVersion.setNewestFile(file);
				fileVersion.setParentFile(parentFile);
				fileVersion.setCheckInDate(currentDate);
				// Example: when the found file is at version 2, this file becomes version 3.
				fileVersion.setVersion(parentFileVersion.getVersion() + 1);
				fileVersion.setState(WfFileVersion.State.STATE_READY.toString());

				fvDao.update(parentFileVersion);
				fvDao.update(fileVersion);

				// update newest file version in index table for file
				changeNewestFileVersion(parentFile.getId(), file.getId(), file.getDocumentClass().getId());
				saver.updateAttachedFileToProcess(file.getId(), parentFile.getId(), parentFile.getUploader());

				return true;
			}
		}
		// Builds the SET clause from the index ids; the values are bound afterwards as parameters
		// typed by the class index types.
		String update = DocumentIndexQueryUtils.buildIdxUpdateQuery(indexes, ",");
		String query = "update pm_idx000" + dc.getId() + " set " + update + " where fileid=:fileId";
		log.debug("update query: " + query);
		Session hs = ct.getSession();
		SQLQuery sql = hs.createSQLQuery(query);
		sql.setParameter("fileId", fileId);
		DocumentIndexQueryUtils.setIdxParams(sql, indexes, indexTypes);
		sql.executeUpdate();
		// The plain update returns false, as does the case where no new version was created.
		return false;
	}

	@Transactional
	public void changeFileIndexes(Long fileId, Map<Long, Object> indexes, boolean saveAsNewVersion) {
		changeFileIndexesWithResult(fileId, indexes, saveAsNewVersion);
	}

	@Override
	@Transactional
	public WfFileVersion getVersionForFile(Long fileId) {
		return fileFinder.getVersionForFile(fileId);
	}

	@Transactional
	public WfFileVersion getFileVersion(Long id) {
		return fileFinder.getFileVersion(id);
	}

	@Transactional
	public Map<Long, Object> convertIndexTypes(Map<Long, Object> indexes, long documentClassId) {
		return convertIndexTypes(indexes, documentClassId, false);
	}

	@Override
	@Transactional
	public Map<Long, Object> convertIndexTypes(Map<Long, Object> indexes, long documentClassId, boolean addMissing) {
		DocumentClass dc = dcs.get(documentClassId, "indexes");
		Map<Long, IndexType> indexTypes = DocumentIndexQueryUtils.getIndexTypeMap(dc.getIndexes());
		Map<Long, Object> ci = new HashMap<>();
		if (indexes == null) {
			return ci;
		}
		for (Long idxId : (addMissing ? indexTypes.keySet() : indexes.keySet())) {
			IndexType typeName = indexTypes.get(idxId);
			if (typeName == null) {
				throw new IllegalArgumentException("W klasie o id: " + documentClassId
						+ " nie znaleziono type dla indeksu o id: " + idxId);
			}
			Object convertedValue = convertIndexType(typeName, indexes.get(idxId), idxId, dc.getIndexes());
			ci.put(idxId, convertedValue);
		}
		return ci;
	}

	private Object convertIndexType(IndexType type, Object value, Long idxId, Set<DocumentClassIndex> indexes) {
		// Null and blank strings become null for every type, before the type itself is checked.
		if (value == null || (value instanceof String && StringUtils.isBlank(value.toString())))
			return null;
		if (type == null) {
			throw new IllegalArgumentException("Nie podano typeName");
		} else if (type == IndexType.DOUBLE) {
			if (value instanceof Double)
				return (Double) value;
			if (value instanceof String) {
				// A decimal comma is accepted: "3,5" becomes 3.5.
				String replaced = value.toString().replace(",", ".");
				try {
					return Double.valueOf(replaced);
				} catch (NumberFormatException e) {
					throw new InvalidIndexValueException("Wartość indeksu typu nie jest liczbą", value,
							getIndex(idxId, indexes));
				}
			} else
				throw new InvalidIndexValueException("Nieznany typ wartości indeksu wartość", value,
						getIndex(idxId, indexes));
		} else if (type == IndexType.LONG) {
			// An Integer value is widened to the Long that the index's column binds.
			if (value instanceof Integer)
				return Long.valueOf((Integer) value);
			if (value instanceof Long)
				return (Long) value;
			if (value instanceof String) {
				// A non-numeric string raises NumberFormatException from Long.valueOf; it is not
				// wrapped in InvalidIndexValueException.
				return Long.valueOf(value.toString());
			} else
				throw new InvalidIndexValueException("Nieznany typ wartości indeksu wartość", value,
						getIndex(idxId, indexes));
		} else if (type == IndexType.DATE) {
			if (value instanceof Date)
				return (Date) value;
			if (value instanceof String) {
				try {
					// A formatter per call, as the service is shared. parse(String) ignores trailing
					// text, so a date-time string gives midnight of that day.
					return new SimpleDateFormat("yyyy-MM-dd").parse(value.toString());
				} catch (ParseException e) {
					throw new InvalidIndexValueException("Niepoprawny format daty", value,
							getIndex(idxId, indexes));
				}
			} else
				throw new InvalidIndexValueException("Nieznany typ wartości indeksu wartość", value,
						getIndex(idxId, indexes));
		} else if (type == IndexType.DATETIME) {
			if (value instanceof Timestamp)
				return (Timestamp) value;
			if (value instanceof String) {
				try {
					return toTimestamp(value.toString());
				} catch (IllegalArgumentException | ParseException e2) {
					throw new InvalidIndexValueException("Niepoprawny format timestamp", value,
							getIndex(idxId, indexes));
				}
			} else
				throw new InvalidIndexValueException("Nieznany typ wartości indeksu wartość", value,
						getIndex(idxId, indexes));
		} else if (type == IndexType.BOOLEAN) {
			if (value instanceof Boolean)
				return (Boolean) value;
			if (value instanceof String) {
				// Form checkbox values "on" and "off" map to true and false. Any other string is
				// true only when it is "true" in any letter case.
				if (value.equals("on"))
					return true;
				if (value.equals("off"))
					return false;
				try {
					return Boolean.valueOf(value.toString());
				} catch (Exception e) {
					throw new InvalidIndexValueException("Niepoprawny format boolean: ", value,
							getIndex(idxId, indexes));
				}
			} else
				throw new InvalidIndexValueException("Nieznany typ wartości indeksu wartość", value,
						getIndex(idxId, indexes));
		}
		// Types not handled above, and a null type that was not already caught, accept only
		// strings and keep them as they are.
		if (value instanceof String)
			return value.toString();
		else
			throw new InvalidIndexValueException("Nieznany typ wartości indeksu wartość", value,
					getIndex(idxId, indexes));
	}

	/**
	 * Tries "yyyy-MM-dd HH:mm:ss" first and then "yyyy-MM-dd HH:mm". If the second parse also
	 * fails, its ParseException goes to the caller.
	 */
	private Timestamp toTimestamp(String text) throws ParseException {
		try {
			Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text);
			return new Timestamp(date.getTime());
		}
		catch (ParseException e1) {
			Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(text);
			return new Timestamp(date.getTime());
		} 
	}

	/**
	 * Used only to attach the index definition to a conversion error. When the id is not in the
	 * set, a ServiceException is thrown instead.
	 */
	private DocumentClassIndex getIndex(Long idxId, Set<DocumentClassIndex> indexes) {
		for (DocumentClassIndex documentClassIndex : indexes) {
			if (documentClassIndex.getId().equals(idxId)) {
				return documentClassIndex;
			}
		}
		throw new ServiceException("Nieznany znaleziono indeksu o id: " + idxId);
	}

	@Transactional
	public Map<Long, Object> getFileIndexes(Long fileId, Long dcId) {
		Map<String, Object> indexData = getIndexData(fileId, dcId);
		Map<Long, Object> indexes = new HashMap<>();
		// A file with no index row gives an empty map.
		if (indexData == null) {
			return indexes;
		}
		// Keeps only idx columns and takes the id after "idx000". Example: idx0001000 gives 1000.
		for (String col : indexData.keySet()) {
			// Skips the id, fileid and expiry columns that getIndexData also returns.
			if (col.startsWith("idx")) {
				String sId = col.substring("idx000".length());
				long id = Long.valueOf(sId).longValue();
				indexes.put(id, indexData.get(col));
			}
		}
		return indexes;
	}

	@Transactional
	public Map<Long, Object> convertIndexNames(Map<String, Object> indexes, long documentClassId) {
		Map<Long, Object> idxs = new HashMap<>();
		if (indexes == null || indexes.isEmpty()) {
			return idxs;
		}
		DocumentClass dc = dcs.get(documentClassId, "indexes");
		Set<DocumentClassIndex> list = dc.getIndexes();
		for (DocumentClassIndex dci : list) {
			if (indexes.containsKey(dci.getName())) {
				idxs.put(dci.getId(), indexes.get(dci.getName()));
			}
		}
		return idxs;
	}

	@Transactional
	public void checkOut(Long fileId, String userName) {
		WfFileVersion ver = getVersionForFile(fileId);
		ver.setCheckOutDate(new Date());
		ver.setCheckOutUserName(userName);
		ver.setState(WfFileVersion.State.STATE_EDIT.toString());
		fvDao.update(ver);
	}

	@Transactional
	public void cancelCheckOut(Long fileId) {
		WfFileVersion ver = getVersionForFile(fileId);
		ver.setCheckOutDate(null);
		ver.setCheckOutUserName(null);
		ver.setState(WfFileVersion.State.STATE_READY.toString());
		fvDao.update(ver);
	}

	@Transactional
	public Long checkIn(DocumentDefinition fileDefinition, Long parentFileId, String comment)
			throws Exception {
		return saver.checkIn(fileDefinition, parentFileId, comment);
	}

	/**
	 * Takes over a chain's newest file in two steps: the index row moves from the old file id to
	 * the new one, then every version row pointing to the old newest file is rewritten. The
	 * session is flushed first so that pending version updates are written before these
	 * statements.
	 */
	private void changeNewestFileVersion(long oldNewestFileId, long newestFileId, Long docClassId) {
		Session hs = ct.getSession();
		hs.flush();
		String q = "update pm_idx000" + docClassId + " set fileid=:newFileId where fileid=:oldFileId ";
		SQLQuery sql = hs.createSQLQuery(q);
		sql.setParameter("newFileId", newestFileId);
		sql.setParameter("oldFileId", oldNewestFileId);
		sql.executeUpdate();

		q = "update pm_file_versions set newest_fileid=:newFileId where newest_fileid=:oldFileId ";
		sql = hs.createSQLQuery(q);
		sql.setParameter("newFileId", newestFileId);
		sql.setParameter("oldFileId", oldNewestFileId);
		sql.executeUpdate();
	}

	@Override
	public FileSaver getFileSaver() {
		return saver;
	}

	@Transactional
	public Map<String, Object> convertIndexIds(Map<Long, Object> indexes, long documentClassId) {
		DocumentClass dc = dcs.get(documentClassId, "indexes");
		Map<String, Object> ci = new HashMap<>();
		if (indexes == null) {
			return ci;
		}
		for (DocumentClassIndex dci : dc.getIndexes()) {
			if (indexes.containsKey(dci.getId()))
				ci.put(dci.getName(), indexes.get(dci.getId()));
		}
		return ci;
	}

	@Override
	@Transactional
	public WfFile getFile(Long fileId, String... joins) {
		return dao.get(fileId, joins);
	}

	@Transactional
	public void updateFile(WfFile file) {
		dao.update(file);
	}

	@Transactional
	public List<FileAction> getFileActions(String userName, WfFile wfFile) {
		// Only the uploader is offered DETACH; other users get SHOW and CHANGE.
		if (userName.equals(wfFile.getUploader())) {
			return Arrays.asList(FileAction.SHOW, FileAction.DETACH, FileAction.CHANGE);
		} else {
			return Arrays.asList(FileAction.SHOW, FileAction.CHANGE);
		}
	}

	@Transactional
	public InputStream getFileInputStream(Long fileId) {
		WfFile file = this.getFile(fileId);
		File f = new File(file.getFullPath());
		return getInputStreamSilent(f, file);
	}

	/**
	 * The raw bytes are decompressed first and then decrypted, both according to the file's
	 * settings. On any failure the raw stream is closed, the error is logged and it is rethrown as
	 * a ServiceException.
	 */
	private InputStream getInputStreamSilent(File f, WfFile file) {
		InputStream raw = null;
		try {
			raw = new FileInputStream(f);
			InputStream fi = ZipArchiverManager.uncompress(raw, file);
			fi = CipherManager.decryptFile(fi, file);
			return fi;
		} catch (Exception e) {
			if (raw != null) {
				try {
					raw.close();
				} catch (Exception ignored) {
				}
			}
			log.error(e, e);
			throw new ServiceException(e);
		}
	}

	@Autowired
	private FileFinder fileFinder;
}
