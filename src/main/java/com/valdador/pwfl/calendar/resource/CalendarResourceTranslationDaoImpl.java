/*
 * Hibernate DAO for calendar resource translations. It offers three operations: listing rows for a
 * language with optional eager joins, checking whether a matching translation already exists, and
 * fetching one translated value that falls back to the resource's own column. The criteria queries
 * run through the inherited findByCriteria and countByCriteria helpers, while the single-value
 * lookup is HQL built through QueryExecutor.
 */
package com.valdador.pwfl.calendar.resource;

import com.valdador.pwfl.support.HibernateEditableDao;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.QueryExecutor;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.hibernate.FetchMode;
import org.hibernate.Query;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@RequiredArgsConstructor(onConstructor = @__(@Autowired))
@Repository
class CalendarResourceTranslationDaoImpl extends HibernateEditableDao<CalendarResourceTranslation, Long>
    implements CalendarResourceTranslationDao {

    /**
     * Injected through the Lombok-generated constructor; builds the HQL query in
     * getCalendarResourceTranslation.
     */
    private final QueryExecutor queryExecutor;

    @Override
    public List<CalendarResourceTranslation> findByLocale(Locale locale, String... joins) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(CalendarResourceTranslation.class);
        // The language part is bound, as in getCalendarResourceTranslation.
        detachedCriteria.add(Restrictions.eq("locale", locale.getLanguage()));

        // eagerly fetch the requested associations
        for (String join : joins) {
            // Each join is a property path such as JOIN_TRANSLATED_ENTITY; with no joins the
            // associations stay lazy.
            detachedCriteria.setFetchMode(join, FetchMode.JOIN);
        }

        return findByCriteria(detachedCriteria);
    }

    @Override
    public boolean translationExists(CalendarResourceTranslation calendarResourceTranslation) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(CalendarResourceTranslation.class);
        // The locale string is compared exactly as stored on the given object, without reducing it
        // to a language.
        detachedCriteria.add(Restrictions.eq("locale", calendarResourceTranslation.getLocale()));
        detachedCriteria.add(Restrictions.eq("translatedEntity", calendarResourceTranslation.getTranslatedEntity()));
        detachedCriteria.add(Restrictions.eq("translatedFieldType", calendarResourceTranslation.getTranslatedFieldType()));
        // Any matching row counts; the service uses a true result to reject the add as a
        // duplicate.
        return countByCriteria(detachedCriteria) > 0;
    }

    @Override
    public String getCalendarResourceTranslation(Long calendarResourceId, TranslatedFieldType fieldType, Locale locale) {
        // Correlated subquery: cr is the outer resource alias, so this selects the value for that
        // resource, language and field.
        String hqlQueryTranslation = "SELECT crt.value FROM CalendarResourceTranslation crt WHERE crt.translatedEntity = cr AND crt.locale=:locale AND crt.translatedFieldType=:fieldType";
        // COALESCE returns the translation when the subquery yields one, otherwise the resource's
        // own column; e.g. with no "pl" NAME row, cr.name is returned. The column text comes only
        // from the fixed switch below.
        String hqlQuery = "SELECT COALESCE((" + hqlQueryTranslation + "), " + getCalendarResourceColumnNameForFieldType(fieldType) + ")" +
                " FROM CalendarResourceEntity cr WHERE cr.id=:entityId";

        Query query = queryExecutor.createQuery(hqlQuery);
        query.setParameter("entityId", calendarResourceId);
        // Only the language part is bound, e.g. "pl" for Locale pl_PL, matching findByLocale and
        // the translation cache, which keys by language.
        query.setString("locale", locale.getLanguage());
        // Bound as text against the enum column, which stores names.
        query.setString("fieldType", fieldType.toString());

        // If both translation and column are null, "" is returned. If no resource has entityId,
        // the list is empty and get(0) throws IndexOutOfBoundsException.
        return (String) Optional.ofNullable(query.list().get(0)).orElse("");
    }

    /**
     * Only NAME and DESCRIPTION have a column on the resource; any other type throws
     * IllegalArgumentException.
     */
    private String getCalendarResourceColumnNameForFieldType(TranslatedFieldType fieldType) {
        switch (fieldType) {
            case NAME:
                return "cr.name";
            case DESCRIPTION:
                return "cr.description";
            default:
                throw new IllegalArgumentException("Wrong translated field type - " + fieldType.name() + " for CalendarResourceEntity");
        }
    }
}
