/*
 * Declares the lookups of archived documents: one document by id, file or index filters, paged and
 * counted searches by filters or index values, optionally limited to what a user may see, the
 * documents of processes and activities, expired documents, and document counts per process and
 * activity.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.archive.search.IndexFilter;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Sorter;
import java.util.List;
import java.util.Map;

/**
 * The operations that TransactionAwareDocumentFinder offers.
 */
public interface DocumentFinder {

	/**
	 * DocumentFinderImpl implements this as an empty method.
	 */
	void afterPropertiesSet() throws Exception;

	WfDocument getDocument(Long documentId, Long documentClassId);

	WfDocument findByFileId(Long fileId, Long documentClassId);

	WfDocument findOneByIndexes(Long documentClassId, List<IndexFilter> indexFilters);

	/**
	 * In DocumentFinderImpl the CountedResult pairs the total number of matching rows with the
	 * page chosen by start and limit, and joins is not used.
	 */
	CountedResult<WfDocument> findByIndexes(Long documentClassId, List<IndexFilter> indexFilters, List<Sorter> sorters, Integer start, Integer limit, String... joins);

	List<WfDocument> findByIndexes(Long documentClassId, List<DocumentClassIndex> documentClassIndices, List<IndexFilter> indexFilters, List<Sorter> sorters, Integer start, Integer limit, String... joins);

	CountedResult<WfDocument> findByIndexes(Long documentClassId, Map<Long, Object> indexes, List<Sorter> sorters, Integer start, Integer limit, String... joins);

	List<WfDocument> getDocumentsFromActivity(String processId, String activityId, String... joins);

	List<WfDocument> getDocumentsFromProcess(String processId, String... joins);

	List<WfDocument> getDocumentsFromProcessAndClass(String processId, String docClassName, String... joins);

	List<WfDocument> getDocumentsFromOpenedActivities(String processId, String... joins);

	List<WfDocument> findExpiredDocuments();

	List<ProcessDocumentCount> getDocumentCountForProcesses(List<String> processIds);

	List<ActivityDocumentCount> getDocumentCountForActivities(List<ProcessActivity> activities);

	/**
	 * In DocumentFinderImpl each ForUser variant adds the user's document protections of the class
	 * as one more filter before searching.
	 */
	CountedResult<WfDocument> findByIndexesForUser(String username, Long documentClassId, List<IndexFilter> indexFilters, List<Sorter> sorters, Integer start, Integer limit, String... joins);

	List<WfDocument> findByIndexesForUser(String username, Long documentClassId, List<DocumentClassIndex> documentClassIndices, List<IndexFilter> indexFilters, List<Sorter> sorters, Integer start, Integer limit, String... joins);

	CountedResult<WfDocument> findByIndexesForUser(String username, Long documentClassId, Map<Long, Object> indexes, List<Sorter> sorters, Integer start, Integer limit, String... joins);
}
