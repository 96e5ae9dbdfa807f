/*
 * Stores and reads string values keyed by process type name, task type name and field name, and
 * manages per-locale translations of those rows. Every lookup goes through one criteria query, in
 * which a blank task type matches rows whose task type is empty or null. Reads take the first
 * match; saveProcessData either inserts or updates, then evicts the ProcessTypeCache entry keyed
 * by the process type name. The translation methods load rows through translationDao and throw a
 * ServiceException with a localized message when a row is missing. The class-level @Transactional
 * runs each public method in a transaction.
 */
package com.valdador.pwfl.workflow.process.internal;

import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.EditableServiceImpl;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.process.ProcessData;
import com.valdador.pwfl.workflow.process.ProcessDataDao;
import com.valdador.pwfl.workflow.process.ProcessDataService;
import com.valdador.pwfl.workflow.process.ProcessDataTranslation;
import com.valdador.pwfl.workflow.process.ProcessDataTranslationDao;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("processDataService")
@Transactional
public class ProcessDataServiceImpl extends EditableServiceImpl<ProcessData, Long, ProcessDataDao> implements ProcessDataService {

    @Autowired
    private ProcessDataTranslationDao translationDao;
    @Autowired
    private MessageHelperBean messageHelper;
    @Autowired
    private ProcessTypeCache processTypeCache;

    /**
     * Setter injection fills the inherited dao field, which findByCriteria, save, update and the
     * dao.get call in addProcessDataTranslation all use.
     */
    @Autowired
    public void setDao(ProcessDataDao dao) {
        this.dao = dao;
    }

    @Override
    public Optional<ProcessData> findProcessData(String processTypeName, String taskTypeName, String processFieldName) {
        // Gives an empty Optional when nothing matches; the query sets no ordering, so with
        // several matches the one returned is whichever comes first.
        return getProcessDataList(processTypeName, taskTypeName, processFieldName).stream().findFirst();
    }

    @Override
    public String getProcessData(String processTypeName, String taskTypeName, String processFieldName) {
        List<ProcessData> records = getProcessDataList(processTypeName, taskTypeName, processFieldName);
        // A missing row gives an empty string rather than null, so to a caller it looks the same
        // as a row whose stored value is empty.
        if (records.isEmpty()) {
            return "";
        }
        ProcessData processDataTable = records.get(0);
        return processDataTable.getProcessFieldValue();
    }

    /**
     * Combines equality on process type and field name with a task-type condition. For example,
     * "review" must match exactly, while null, "" or "   " all take the else branch.
     */
    private List<ProcessData> getProcessDataList(String processTypeName, String taskTypeName, String processFieldName) {
        DetachedCriteria dc = DetachedCriteria.forClass(ProcessData.class);
        dc.add(Restrictions.eq("processTypeName", processTypeName));
        if (StringUtils.isNotBlank(taskTypeName)) {
            dc.add(Restrictions.eq("taskTypeName", taskTypeName));
        }
        else {
            // The else branch must accept both empty and null, because saveProcessData stores a
            // blank task type either as null or as an empty string.
            Disjunction or = Restrictions.disjunction();
            or.add(Restrictions.eq("taskTypeName", ""));
            or.add(Restrictions.isNull("taskTypeName"));
            dc.add(or);
        }
        dc.add(Restrictions.eq("processFieldName", processFieldName));
        return findByCriteria(dc);
    }

    @Override
    public void saveProcessData(String processTypeName, String taskTypeName, String processFieldName, String processFieldValue) {
        List<ProcessData> records = getProcessDataList(processTypeName, taskTypeName, processFieldName);
        // With no match, a new row is inserted with the task type as passed, null or empty
        // included, and a whitespace-only one stored as empty. Otherwise only the first match is updated.
        if (records.size() == 0) {
            ProcessData processDataTable = new ProcessData(
                    processTypeName,
                    StringUtils.isBlank(taskTypeName) ? StringUtils.trim(taskTypeName) : taskTypeName,
                    processFieldName,
                    processFieldValue);
            save(processDataTable);
        }
        else {
            ProcessData processDataTable = records.get(0);
            processDataTable.setProcessFieldValue(processFieldValue);
            update(processDataTable);
        }
        // Runs after both the insert and the update, so the next ProcessTypeCache.get for this key
        // reloads instead of serving the old entry.
        processTypeCache.invalidate(processTypeName);
    }

    @Override
    public List<ProcessDataTranslation> getProcessDataTranslationsForLocale(Locale locale, String... joins) {
        return translationDao.findByLocale(locale, joins);
    }

    @Override
    public void updateProcessDataTranslation(Long id, String newValue) {
        ProcessDataTranslation processDataTranslation = translationDao.get(id);
        // translationDao.get returns null for an unknown id, and that case becomes a localized
        // ServiceException instead of a NullPointerException at setValue.
        if (processDataTranslation == null) {
            throw new ServiceException(messageHelper.getMessage("Tlumaczenie_skrotu_procesu_nie_istnieje", id));
        }
        processDataTranslation.setValue(newValue);
        translationDao.update(processDataTranslation);
    }

    @Override
    public void deleteProcessDataTranslation(Long id) {
        ProcessDataTranslation processDataTranslation = translationDao.get(id);
        if (processDataTranslation == null) {
            throw new ServiceException(messageHelper.getMessage("Tlumaczenie_skrotu_procesu_nie_istnieje", id));
        }
        translationDao.delete(processDataTranslation);
    }

    @Override
    public Long addProcessDataTranslation(Long processDataId, ProcessDataTranslation processDataTranslation) {
        // When the caller has already linked the translation to a ProcessData, processDataId is
        // ignored and no lookup is made.
        if (processDataTranslation.getTranslatedEntity() == null) {
            ProcessData processData = dao.get(processDataId);
            if (processData == null) {
                throw new ServiceException(messageHelper.getMessage("Skrot_procesu_nie_istnieje", processDataId));
            }
            processDataTranslation.setTranslatedEntity(processData);
        }
        // Validation runs after linking, so its entity check sees the attached row; the translated
        // field type must still be set by the caller.
        validateProcessDataTranslation(processDataTranslation);
        return translationDao.save(processDataTranslation);
    }

    @Override
    public void deleteProcessDataTranslationsForLocale(Locale locale) {
        // Loads every translation for the locale and deletes them one by one; when there are none,
        // nothing happens.
        translationDao.findByLocale(locale).forEach(translation -> translationDao.delete(translation));
    }

    private void validateProcessDataTranslation(ProcessDataTranslation processDataTranslation) {
        // Both the owning entity and the field type are required; after that, a second translation
        // that translationDao.translationExists reports as already present is rejected.
        if (processDataTranslation.getTranslatedEntity() == null || processDataTranslation.getTranslatedFieldType() == null) {
            throw new ServiceException(messageHelper.getMessage("Jedno_z_wymaganych_pol_jest_puste"));
        }
        if (translationDao.translationExists(processDataTranslation)){
            throw new ServiceException(messageHelper.getMessage("Tlumaczenie_dla_skrotu_procesu_juz_istnieje", processDataTranslation.getTranslatedEntity().getId()));
        }
    }
}
