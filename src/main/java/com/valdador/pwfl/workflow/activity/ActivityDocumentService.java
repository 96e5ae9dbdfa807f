package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.support.EditableService;

import java.util.List;

import org.enhydra.shark.api.SharkTransaction;

/**
 * The files attached to processes and their activities.
 */
public interface ActivityDocumentService extends EditableService<ActivityDocument, Long> {

	void detachDocument(Long fileId, String processId);

	void detachDocument(WfDocument document, String processId);

	void detachDocumentFromActivity(WfDocument document, String processId, String activityId);

	void detachDocumentFromActivity(Long fileId, String processId, String activityId);

	void detachDocumentsFromActivity(List<Long> fileIds, String processId, String activityId);

	void detachAllDocumentsFromProcess(String processId);

	List<ActivityDocument> getActivityDocuments(Long fileId);

	/** The links of the file; joins names the associations fetched with them (e.g. "process"). */
	List<ActivityDocument> getActivityDocuments(Long fileId, String... joins);

	/** Copies the documents of the previous activities to the new activity of the same process. */
	void rewriteProcessDocuments(String processId, String newActivityId, List<String> prevActivities, SharkTransaction st);

	/** Whether the file is attached to a process in which the user performs or was assigned an activity. */
	boolean existsFileIdForUserTasks(Long fileId, String userName);

	/** As existsFileIdForUserTasks, for the user and the users whom the user substitutes now. */
	boolean existsFileIdForUserTasksWithSubstitutions(Long fileId, String userName);

	/** As existsFileIdForUserTasks, for the users of the user's organizational units. */
	boolean existsFileIdForOrganizationalUnitTasks(Long fileId, String userName);

	/** As existsFileIdForUserTasks, for the users of the units below the user's units. */
	boolean existsFileIdForSubordinateOrganizationalUnitsTasks(Long fileId, String userName);
}
