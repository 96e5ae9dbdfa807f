/*
 * Declares the archive's file operations: detaching files from processes and activities, deleting,
 * reading and changing a file's index values, translating index maps between ids, names and typed
 * values for a document class, checking versions out and in, and reading content.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.archive.util.DocumentDefinition;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * The operations that FileServiceImpl offers.
 */
public interface FileService {

	void setDao(WfFileDao dao);

	void detachFileFromProcess(Long fileId, String processId);

	void detachFileFromActivity(Long fileId, String processId, String activityId);

	void detachFilesFromActivity(List<Long> fileIds, String processId, String activityId);

	void deleteFile(Long fileId);

	void delete(WfFile file);

	Map<String, Object> getIndexData(long fileId, long dcId);

	void changeFileIndexes(Long fileId, Map<Long, Object> indexes);

	/**
	 * FileSaverImpl reads the returned flag as whether the file was saved as a new version of
	 * another.
	 */
	boolean changeFileIndexesWithResult(Long fileId, Map<Long, Object> indexes, boolean saveAsNewVersion);

	void changeFileIndexes(Long fileId, Map<Long, Object> indexes, boolean saveAsNewVersion);

	WfFileVersion getVersionForFile(Long fileId);

	WfFileVersion getFileVersion(Long id);

	Map<Long, Object> convertIndexTypes(Map<Long, Object> indexes, long documentClassId);

	Map<Long, Object> convertIndexTypes(Map<Long, Object> indexes, long documentClassId, boolean addMissing);

	Map<Long, Object> getFileIndexes(Long fileId, Long dcId);

	/**
	 * Turns a map keyed by index name into one keyed by index id for the class; convertIndexIds
	 * goes the other way.
	 */
	Map<Long, Object> convertIndexNames(Map<String, Object> indexes, long documentClassId);

	void checkOut(Long fileId, String userName);

	void cancelCheckOut(Long fileId);

	Long checkIn(DocumentDefinition fileDefinition, Long parentFileId, String comment) throws Exception;

	FileSaver getFileSaver();

	Map<String, Object> convertIndexIds(Map<Long, Object> indexes, long documentClassId);

	WfFile getFile(Long fileId, String... joins);

	void updateFile(WfFile file);

	List<FileAction> getFileActions(String userName, WfFile wfFile);

	InputStream getFileInputStream(Long fileId);
}
