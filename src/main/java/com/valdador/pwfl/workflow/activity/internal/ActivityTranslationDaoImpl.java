/*
 * Hibernate-backed data access for ActivityTranslationTable rows, registered as a Spring
 * repository; its behaviour comes entirely from HibernateBaseDao.
 */
package com.valdador.pwfl.workflow.activity.internal;

import com.valdador.pwfl.support.HibernateBaseDao;
import com.valdador.pwfl.workflow.activity.ActivityTranslationDao;
import com.valdador.pwfl.workflow.activity.ActivityTranslationTable;

import org.springframework.stereotype.Repository;

@Repository
public class ActivityTranslationDaoImpl extends HibernateBaseDao<ActivityTranslationTable, Long> implements ActivityTranslationDao {
}
