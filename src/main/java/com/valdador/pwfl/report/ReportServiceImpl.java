/*
 * Serves report metadata and per-locale report translations. Report reads take one of three
 * routes: a new DBManagement helper per call, an HQL query run in TransactionWrapper's Hibernate
 * session, or ReportDao. The private from overloads map each result to a ReportsTableWrapper or a
 * ReportVariableTableWrapper. Translations are saved, updated and deleted through
 * ReportTranslationDao. A single translated value is obtained from ConfigElementTranslationsCache,
 * which is given an HQL query that returns the stored translation or else the report's own column.
 * Share rows for a user or group are removed through ReportProtectionDao.
 */
package com.valdador.pwfl.report;

import com.talrarex.database.DBManagement;
import com.talrarex.database.ReportVariableTable;
import com.talrarex.database.ReportsTable;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.support.CustomService;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.translation.ConfigElementTranslationsCache;
import com.valdador.pwfl.translation.TranslatedConfigElementType;
import com.valdador.pwfl.translation.configElements.ReportTranslation;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.exception.ServiceException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

import org.hibernate.Query;
import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Provides(ReportService.class)
public class ReportServiceImpl implements ReportService {
    private static final Logger log = LoggerFactory.getLogger(ReportServiceImpl.class);

    @Autowired
    private ReportDao dao;

    @Autowired
    private ReportTranslationDao translationDao;

    @Autowired
    private ReportProtectionDao protectionDao;

    /**
     * Runs the raw HQL that getReportTranslationFromBase builds.
     */
    @Autowired
    private QueryExecutor queryExecutor;

    @Autowired
    private ConfigElementTranslationsCache configElementTranslationsCache;

    public List<ReportsTableWrapper> getReports(String login, String type) {
        DBManagement dbManagement = new DBManagement();
        // A new DBManagement is built on each call; the list is mapped one to one, and any null
        // element becomes null through from.
        List<ReportsTable> reports = dbManagement.GetAllReportsForUserWithType(login, type);
        return reports.stream().map(this::from).collect(Collectors.toList());
    }

    @Override
    public List<ReportsTableWrapper> getAll() {
        // The lambda runs with the session that TransactionWrapper supplies, and its mapped list
        // is returned as is. The query has no filter, so every report row is loaded.
        return TransactionWrapper.get().doInHibernateTransaction((Session session) -> {
            log.trace("************************* getAll() ********************");
            Query query = session.createQuery("select z from ReportsTable as z");

            log.debug("Query:" + query.getQueryString());
            List<ReportsTable> records = query.list();
            return records.stream().map(this::from).collect(Collectors.toList());
        });
    }

    @Override
    @Transactional
    public List<ReportTranslationWrapper> getReportTranslationsForLocale(Locale locale) {
        return translationDao.findByLocale(locale, "translatedEntity").stream()
                .map(ReportTranslation::to)
                .collect(Collectors.toList());
    }

    @Override
    @Transactional
    public void deleteReportTranslationsForLocale(Locale locale) {
        // Deletes row by row, so a locale with no translations deletes nothing and throws nothing.
        translationDao.findByLocale(locale).forEach(translation -> translationDao.delete(translation));
    }

    @Override
    @Transactional
    public Long addReportTranslation(Long reportId, ReportTranslationWrapper reportTranslation) {
        // The generic service is fetched from ServiceFactory on each call rather than injected.
        CustomService<ReportsTable, Long> reportService = ServiceFactory.getCustomService(ReportsTable.class, Long.class);
        ReportsTable report = null;

        // The report is always loaded and checked. When the wrapper has no translated report id yet,
        // its id is written back into the caller's wrapper.
        report = reportService.get(reportId);
        if (report == null) {
            throw new ServiceException(MessageHelper.getMessage("Raport_nie_istnieje", reportId));
        }
        if (reportTranslation.getTranslatedReportId() == null) {
            reportTranslation.setTranslatedReportId(report.getId());
        }

        // Only locale, value and field type are copied from the wrapper; the report link is set
        // from the loaded report just below.
        ReportTranslation reportTranslationToAdd = ReportTranslation.builder()
                .locale(reportTranslation.getLocale())
                .value(reportTranslation.getValue())
                .translatedFieldType(reportTranslation.getTranslatedFieldType())
                .build();

        if (report != null) {
            reportTranslationToAdd.setTranslatedEntity(report);
        }

        // Runs after the report is attached, since it needs both a translated entity and a field
        // type, and it fails when translationDao reports that the translation already exists.
        validateTranslation(reportTranslationToAdd);

        // Returns the id produced by the DAO save.
        return translationDao.save(reportTranslationToAdd);
    }

    @Override
    @Transactional
    public void updateReportTranslation(Long id, String newValue) {
        // Only the value changes, while locale, field type and report keep their stored values; an
        // unknown id fails before any write.
        ReportTranslation reportTranslation = translationDao.get(id);

        if (reportTranslation == null) {
            throw new ServiceException(MessageHelper.getMessage("Tlumaczenie_raportu_nie_istnieje", id));
        }

        reportTranslation.setValue(newValue);
        translationDao.update(reportTranslation);
    }

    @Override
    @Transactional
    public void deleteReportTranslation(Long id) {
        ReportTranslation reportTranslation = translationDao.get(id);

        // An unknown id fails with a localized ServiceException rather than being ignored.
        if (reportTranslation == null) {
            throw new ServiceException(MessageHelper.getMessage("Tlumaczenie_raportu_nie_istnieje", id));
        }

        translationDao.delete(reportTranslation);
    }

    @Override
    @Transactional
    public String getReportTranslation(Long entityId, TranslatedFieldType fieldType) {
        // Uses the locale that Spring binds to the current thread, which falls back to the JVM
        // default when none is set.
        return getReportTranslation(entityId, fieldType, LocaleContextHolder.getLocale());
    }

    @Override
    @Transactional
    public String getReportTranslation(Long entityId, TranslatedFieldType fieldType, Locale locale) {
        // The supplier is handed to the cache as the way to load the value from the database
        // through getReportTranslationFromBase.
        return configElementTranslationsCache.getTranslation(locale, TranslatedConfigElementType.REPORT, entityId, fieldType,
                () -> getReportTranslationFromBase(entityId, fieldType, locale));
    }

    @Override
    @Transactional
    public ReportsTableWrapper getReport(String id) {
        DBManagement dbManagement = new DBManagement();
        // A missing report gives null, because from maps null to null.
        ReportsTable reportsTable = dbManagement.getReport(id);
        return from(reportsTable);
    }

    @Override
    @Transactional
    public boolean hasRightsToReport(String login, String raportId) {
        DBManagement dbManagement = new DBManagement();
        return dbManagement.hasRightsToReport(login, raportId);
    }

    @Override
    @Transactional
    public void deleteReportSharesForShareResourceId(String resourceId, boolean isGroup) {
        // Every matching share row is deleted one at a time; when nothing matches, nothing is
        // deleted.
        protectionDao.getReportSharesForResource(resourceId, isGroup).forEach(protectionDao::delete);
    }

    @Override
    @Transactional
    public List<ReportsTableWrapper> getReportsBasedOnView(Long viewId) {
        return dao.getReportsByViewId(viewId).stream()
                .map(this::from)
                .collect(Collectors.toList());
    }

    @Override
    @Transactional
    public List<ReportVariableTableWrapper> getVariablesInReport(Long id) {
        DBManagement dbManagement = new DBManagement();
        // The numeric id is passed as its decimal text, so 42L becomes "42"; a null list from
        // DBManagement becomes an empty result.
        List<ReportVariableTable> variables = dbManagement.GetAllVariableInReport(String.valueOf(id));
        return Optional.ofNullable(variables).orElse(new ArrayList<>()).stream().map(this::from).collect(Collectors.toList());
    }

    private String getReportTranslationFromBase(Long entityId, TranslatedFieldType fieldType, Locale locale) {
        // The subquery refers to the outer alias p, so it picks the translation of the same report
        // for the bound locale and field type.
        String hqlQueryTranslation = "SELECT pt.value FROM ReportTranslation pt WHERE pt.translatedEntity = p AND pt.locale=:locale AND pt.translatedFieldType=:fieldType";
        // COALESCE returns the translation when one exists and otherwise the report's own column.
        // For example, NAME with locale de_DE returns the "de" translation if one is stored, else
        // p.reportName.
        String hqlQuery = "SELECT COALESCE((" + hqlQueryTranslation + "), " +
                getReportColumnNameForFieldType(fieldType) + ") FROM ReportsTable p WHERE p.id=:entityId";
        Query query = queryExecutor.createQuery(hqlQuery);
        query.setParameter("entityId", entityId);
        // Only the language code is bound, so de_DE and de both match rows stored with locale
        // "de".
        query.setString("locale", locale.getLanguage());
        // The field type is bound by its toString text, so stored rows must use that same form.
        query.setString("fieldType", fieldType.toString());
        List<?> results = query.list();
        // With no report row the method returns an empty string, and it does the same when both
        // the translation and the column are null.
        return results.isEmpty() ? "" : (String) Optional.ofNullable(results.get(0)).orElse("");
    }

    private String getReportColumnNameForFieldType(TranslatedFieldType fieldType) {
        // Only NAME and DESCRIPTION map to report columns; any other type throws before a query is
        // built.
        switch (fieldType) {
            case NAME:
                return "p.reportName";
            case DESCRIPTION:
                return "p.reportDescr";
            default:
                throw new ServiceException("Wrong translated field type - " + fieldType.name() +
                        " for ReportsTable entity");
        }
    }

    private void validateTranslation(ReportTranslation reportTranslation) {
        // addReportTranslation sets the entity before calling this, so from that path the check
        // mainly catches a missing field type in the wrapper.
        if (reportTranslation.getTranslatedEntity() == null || reportTranslation.getTranslatedFieldType() == null) {
            throw new ServiceException(MessageHelper.getMessage("Jedno_z_wymaganych_pol_jest_puste"));
        }

        if (translationDao.translationExists(reportTranslation)) {
            throw new ServiceException(
                    MessageHelper.getMessage("Tlumaczenie_dla_raportu_juz_istnieje", reportTranslation.getTranslatedEntity().getId()));
        }
    }

    private ReportsTableWrapper from(ReportsTable reportsTable) {
        // Null input gives null output, so getReport can return null for a missing report.
        if (reportsTable == null) return null;
        return ReportsTableWrapper.builder()
                .id(reportsTable.getId())
                .viewId(reportsTable.getViewId())
                .name(reportsTable.getReportName())
                .description(reportsTable.getReportDescr())
                .userName(reportsTable.getUserName())
                .reportType(reportsTable.getReportType())
                .reportDefinitionPath(reportsTable.getReportDefinitionPath())
                .build();
    }

    private ReportVariableTableWrapper from(ReportVariableTable reportVariableTable) {
        // Unlike the report overload, this one has no null check, so callers must pass non-null
        // rows.
        return ReportVariableTableWrapper.builder()
                .id(reportVariableTable.getId())
                .reportid(reportVariableTable.getReportid())
                .name(reportVariableTable.getName())
                .viewname(reportVariableTable.getViewname())
                .sortType(reportVariableTable.getSortType())
                .position(reportVariableTable.getPosition())
                .active(reportVariableTable.getActive())
                .grouped(reportVariableTable.getGrouped())
                .sum(reportVariableTable.getSum())
                .avg(reportVariableTable.getAvg())
                .min(reportVariableTable.getMin())
                .max(reportVariableTable.getMax())
                .count(reportVariableTable.getCount())
                .build();
    }
}
