/*
 * Hibernate-backed data access for Activity entities with Long ids; all behaviour comes from
 * HibernateBaseDao.
 */
package com.valdador.pwfl.workflow.activity.internal;

import com.valdador.pwfl.support.HibernateBaseDao;
import com.valdador.pwfl.workflow.activity.Activity;
import com.valdador.pwfl.workflow.activity.ActivityDao;

import org.springframework.stereotype.Repository;

@Repository
public class ActivityDaoImpl extends HibernateBaseDao<Activity, Long> implements ActivityDao {
}
