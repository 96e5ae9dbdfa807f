/*
 * Looks up ProcessTranslationTable rows by process id on top of BaseFinderImpl. The injected
 * ProcessTranslationDao backs the inherited findByCriteria, and getByProcessId runs a single
 * equality query inside a transaction.
 */
package com.valdador.pwfl.workflow.process.internal;

import com.valdador.pwfl.util.BaseFinderImpl;
import com.valdador.pwfl.workflow.process.ProcessTranslationDao;
import com.valdador.pwfl.workflow.process.ProcessTranslationService;
import com.valdador.pwfl.workflow.process.ProcessTranslationTable;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ProcessTranslationServiceImpl extends BaseFinderImpl<ProcessTranslationTable, Long, ProcessTranslationDao>
        implements ProcessTranslationService {

    /**
     * Assigns the inherited dao field that findByCriteria relies on.
     */
    @Autowired
    public void setDao(ProcessTranslationDao dao) {
        this.dao = dao;
    }

    @Override
    @Transactional
    public List<ProcessTranslationTable> getByProcessId(String processId) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(ProcessTranslationTable.class);
        detachedCriteria.add(Restrictions.eq("processId", processId));
        return findByCriteria(detachedCriteria);
    }

}
