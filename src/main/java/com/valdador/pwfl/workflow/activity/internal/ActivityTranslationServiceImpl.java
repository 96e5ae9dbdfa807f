/*
 * Reads per-language translation rows for activity definitions, through the inherited finder
 * helpers and the injected DAO. One query returns every row for a package, process definition and
 * activity definition; the other narrows to one language and returns a single row.
 */
package com.valdador.pwfl.workflow.activity.internal;

import com.valdador.pwfl.util.BaseFinderImpl;
import com.valdador.pwfl.workflow.activity.ActivityTranslationDao;
import com.valdador.pwfl.workflow.activity.ActivityTranslationService;
import com.valdador.pwfl.workflow.activity.ActivityTranslationTable;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ActivityTranslationServiceImpl extends BaseFinderImpl<ActivityTranslationTable, Long, ActivityTranslationDao> implements ActivityTranslationService {
    /**
     * Setter injection fills the dao field inherited from BaseFinderImpl, which findByCriteria and
     * findOne use. Without it both queries fail.
     */
    @Autowired
    public void setDao(ActivityTranslationDao dao) {
        this.dao = dao;
    }

    @Override
    @Transactional
    public List<ActivityTranslationTable> getByDefinitionId(String packageId, String processDefId, String activityDefId) {
        // All three criteria are equality matches combined with AND, so the result holds every
        // language row for that definition.
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(ActivityTranslationTable.class);
        detachedCriteria.add(Restrictions.eq("packageId", packageId));
        detachedCriteria.add(Restrictions.eq("processDefId", processDefId));
        detachedCriteria.add(Restrictions.eq("activityDefId", activityDefId));
        return findByCriteria(detachedCriteria);
    }

    @Transactional
    public ActivityTranslationTable getActivityTranslationTableByDefinitionIdAndLocale(String packageId, String processDefId, String activityDefId, String language) {
        // Here the restrictions address the fields of the composite id, including language, so at
        // most one row can match.
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(ActivityTranslationTable.class);
        detachedCriteria.add(Restrictions.eq("id.packageId", packageId));
        detachedCriteria.add(Restrictions.eq("id.processDefId", processDefId));
        detachedCriteria.add(Restrictions.eq("id.activityDefId", activityDefId));
        detachedCriteria.add(Restrictions.eq("id.language", language));
        // Delegates to the base finder's single-result lookup.
        return findOne(detachedCriteria);
    }

}
