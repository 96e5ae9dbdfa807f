/*
 * Data access for activity definition translations, declared with a Long key type.
 */
package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.support.BaseDao;

public interface ActivityTranslationDao extends BaseDao<ActivityTranslationTable, Long> {
}
