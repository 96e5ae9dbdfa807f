package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.support.BaseDao;

/**
 * Reads the activities that the engine stored in the database.
 */
public interface ActivityDao extends BaseDao<Activity, Long> {
}
