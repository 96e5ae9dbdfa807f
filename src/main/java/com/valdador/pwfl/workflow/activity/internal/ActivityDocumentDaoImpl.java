/*
 * Hibernate-backed editable data access for ActivityDocument entities with Long ids, inheriting
 * all behaviour from HibernateEditableDao.
 */
package com.valdador.pwfl.workflow.activity.internal;

import com.valdador.pwfl.support.HibernateEditableDao;
import com.valdador.pwfl.workflow.activity.ActivityDocument;
import com.valdador.pwfl.workflow.activity.ActivityDocumentDao;

import org.springframework.stereotype.Repository;

@Repository
public class ActivityDocumentDaoImpl extends HibernateEditableDao<ActivityDocument, Long> implements ActivityDocumentDao {
}
