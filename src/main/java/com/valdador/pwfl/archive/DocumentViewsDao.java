/*
 * Declares lookups of stored document views on the generic editable DAO: one view by process
 * definition id and view name, or every view of a process definition or of a user.
 */
package com.valdador.pwfl.archive;

import com.talrarex.database.documentViews.DocumentViewsTable;
import com.valdador.pwfl.support.EditableDao;

import java.util.List;

public interface DocumentViewsDao extends EditableDao<DocumentViewsTable, Long> {
	DocumentViewsTable getDocumentView(String processDefId, String documentViewName);

    List<DocumentViewsTable> getDocumentViewsByProcessDefId(String processDefId);
    List<DocumentViewsTable> getDocumentViewsByUsername(String username);
}
