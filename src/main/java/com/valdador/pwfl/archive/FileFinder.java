/*
 * Declares read-only queries for archived files: by index values within a document class, by
 * process or activity attachment, by document class in pages, and over a file's version chain,
 * with counts for paging.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.BaseFinder;

import java.util.List;
import java.util.Map;

/**
 * The operations that FileFinderImpl offers.
 */
public interface FileFinder extends BaseFinder<WfFile, Long> {

	List<WfFile> findByIndexes(Map<Long, Object> indexes, Long docClassId);

	WfFileVersion getVersionForFile(Long fileId);

	WfFileVersion getFileVersion(Long id);

	List<WfFile> getDocumentsFromProcess(String processId, String... joins);

	List<WfFile> getDocumentsFromOpenedActivities(String processId, String... joins);

	List<WfFile> getDocumentsFromActivity(String processId, String activityId, String... joins);

	List<WfFileVersion> getAllVersionsForFile(Long fileId);

	List<WfFile> getDocumentsFromDocumentClass(String documentClassId, Integer offset, Integer limit);

	List<WfFile> getDocumentsWithoutGuidFromDocumentClass(long documentClassId, Integer limit);

	Long getDocumentsFromProcessCount(String processId);

	Long getDocumentsFromActivityCount(String processId, String activityId);
}
