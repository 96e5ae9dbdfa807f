/*
 * Reads and writes ProcessData rows keyed by process type, task type and field name, and manages
 * their translations. Lookups go through one private criteria builder that treats a blank task
 * type as "no task type", matching rows whose task type is empty or null. Saving updates the first
 * matching row or inserts a new one, then clears the process type and dashboard caches so they
 * reload. Translation methods load by id, raise a ServiceException with a localized message when
 * the row is missing, and validate before saving.
 */
package com.valdador.pwfl.workflow.process.internal;

import com.valdador.pwfl.dashboard.internal.UserSystemDashboardCache;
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

@Service(value = "processDataService")
@Transactional
public class ProcessDataServiceImpl extends EditableServiceImpl<ProcessData, Long, ProcessDataDao> implements
		ProcessDataService {

	@Autowired
	private ProcessDataTranslationDao translationDao;

	@Autowired
	private MessageHelperBean messageHelper;

	@Autowired
	private ProcessTypeCache processTypeCache;

	@Autowired
	private UserSystemDashboardCache dashboardCache;

    @Autowired
    public void setDao(ProcessDataDao dao) {
        this.dao = dao;
    }

	/**
	 * Several rows can match; only the first one the query returns is used.
	 */
	@Override
	public Optional<ProcessData> findProcessData(String processTypeName, String taskTypeName,
			String processFieldName) {
		return getProcessDataList(processTypeName, taskTypeName, processFieldName).stream().findFirst();
	}

	/**
	 * Returns an empty string, not null, when no row matches; otherwise returns the first match's
	 * value.
	 */
	@Override
	public String getProcessData(String processTypeName, String taskTypeName, String processFieldName) {
		List<ProcessData> records = getProcessDataList(processTypeName, taskTypeName, processFieldName);
		if (records.isEmpty()) {
			return "";
		} else {
			ProcessData processDataTable = records.get(0);
			return processDataTable.getProcessFieldValue();
		}
	}
	
	/**
	 * Matches only process-level rows, whose task type is empty or null, for this field across
	 * every process type.
	 */
	@Override
	public List<ProcessData> getProcessDataListForField(String processFieldName) {
		DetachedCriteria dc = DetachedCriteria.forClass(ProcessData.class);
		Disjunction or = Restrictions.disjunction();
		or.add(Restrictions.eq("taskTypeName", ""));
		or.add(Restrictions.isNull("taskTypeName"));
		dc.add(or);
		
		dc.add(Restrictions.eq("processFieldName", processFieldName));
		List<ProcessData> records = findByCriteria(dc);
		
		return records;
	}

	/**
	 * All three keys are ANDed. A non-blank task type must match exactly; a null, "" or "  " task
	 * type matches rows stored with "" or null.
	 */
	private List<ProcessData> getProcessDataList(String processTypeName, String taskTypeName, String processFieldName) {
		DetachedCriteria dc = DetachedCriteria.forClass(ProcessData.class);

		dc.add(Restrictions.eq("processTypeName", processTypeName));
		
		if (StringUtils.isNotBlank(taskTypeName)) {
			dc.add(Restrictions.eq("taskTypeName", taskTypeName));
		} else {
			Disjunction or = Restrictions.disjunction();
			or.add(Restrictions.eq("taskTypeName", ""));
			or.add(Restrictions.isNull("taskTypeName"));
			dc.add(or);
		}
		
		dc.add(Restrictions.eq("processFieldName", processFieldName));

		List<ProcessData> records = findByCriteria(dc);
		return records;
	}

	@Override
	public void saveProcessData(String processTypeName, String taskTypeName, String processFieldName,
			String processFieldValue) {
		// The same lookup as the readers, so a save updates the row they would return.
		List<ProcessData> records = getProcessDataList(processTypeName, taskTypeName, processFieldName);
		if (records.size() == 0) {
			// A blank task type is trimmed before storing: null stays null and "  " becomes "", so
			// both forms satisfy the empty-or-null lookup.
			ProcessData processDataTable = new ProcessData(processTypeName,
					StringUtils.isBlank(taskTypeName) ? StringUtils.trim(taskTypeName) : taskTypeName, processFieldName,
					processFieldValue);
			save(processDataTable);
		} else {
			// With several matches, only the first is updated; any others keep their old values.
			ProcessData processDataTable = records.get(0);
			processDataTable.setProcessFieldValue(processFieldValue);
			update(processDataTable);
		}
		// Both caches are cleared on insert and on update so later reads rebuild from the new
		// data.
		processTypeCache.invalidateAll();
		dashboardCache.invalidateAll();
	}

	@Override
	public List<ProcessDataTranslation> getProcessDataTranslationsForLocale(Locale locale, String... joins) {
		return translationDao.findByLocale(locale, joins);
	}

	@Override
	public void updateProcessDataTranslation(Long id, String newValue) {
		ProcessDataTranslation processDataTranslation = translationDao.get(id);
		if (processDataTranslation == null) {
			// A missing id is reported as a ServiceException carrying the id, not as a null
			// update.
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
		// The parent ProcessData is loaded by id only when the translation has no entity yet; an
		// entity already set means processDataId is ignored.
		if (processDataTranslation.getTranslatedEntity() == null) {
			ProcessData processData = dao.get(processDataId);
			if (processData == null) {
				throw new ServiceException(messageHelper.getMessage("Skrot_procesu_nie_istnieje", processDataId));
			}
			processDataTranslation.setTranslatedEntity(processData);
		}

		// Validation runs after the entity is resolved, so a bad processDataId fails at the lookup
		// above first.
		validateProcessDataTranslation(processDataTranslation);
		return translationDao.save(processDataTranslation);
	}

	@Override
	public void deleteProcessDataTranslationsForLocale(Locale locale) {
		// Loads every translation for the locale and deletes them one by one; an empty result
		// deletes nothing.
		translationDao.findByLocale(locale)
			.forEach(translationDao::delete);
	}

	/**
	 * Required fields are checked before the duplicate query, so translationExists never sees a
	 * translation missing its entity or field type.
	 */
	private void validateProcessDataTranslation(ProcessDataTranslation processDataTranslation) {
		if (processDataTranslation.getTranslatedEntity() == null
				|| processDataTranslation.getTranslatedFieldType() == null) {
			throw new ServiceException(messageHelper.getMessage("Jedno_z_wymaganych_pol_jest_puste"));
		} else if (translationDao.translationExists(processDataTranslation)) {
			throw new ServiceException(messageHelper.getMessage("Tlumaczenie_dla_skrotu_procesu_juz_istnieje",
					processDataTranslation.getTranslatedEntity().getId()));
		}
	}

}
