/*
 * Data access for ActivityDocument records with Long ids, through EditableDao.
 */
package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.support.EditableDao;

public interface ActivityDocumentDao extends EditableDao<ActivityDocument, Long> {
}
