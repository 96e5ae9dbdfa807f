/*
 * Reads and checks calendar resource group translations through Hibernate criteria and HQL, on top
 * of the generic editable DAO it extends. findByLocale and getCalendarResourceGroupTranslation
 * match translations by the language code of a Locale, while translationExists compares the locale
 * stored on the translation itself. getCalendarResourceGroupTranslation resolves one field in a
 * single query. When no translation row matches, it falls back to the group's own column.
 */
package com.valdador.pwfl.calendar.resource.group;

import com.valdador.pwfl.support.HibernateEditableDao;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.QueryExecutor;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import lombok.AllArgsConstructor;
import org.hibernate.FetchMode;
import org.hibernate.Query;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
@AllArgsConstructor(onConstructor = @__(@Autowired))
class CalendarResourceGroupTranslationDaoImpl
        extends HibernateEditableDao<CalendarResourceGroupTranslation, Long>
        implements com.valdador.pwfl.calendar.resource.group.CalendarResourceGroupTranslationDao {

    /**
     * Creates the HQL query used by getCalendarResourceGroupTranslation; the criteria-based
     * methods use the inherited helpers instead.
     */
    private final QueryExecutor queryExecutor;

    @Override
    public List<com.valdador.pwfl.calendar.resource.group.CalendarResourceGroupTranslation> findByLocale(Locale localeId, String... fetchJoins) {
        DetachedCriteria criteria = DetachedCriteria.forClass(com.valdador.pwfl.calendar.resource.group.CalendarResourceGroupTranslation.class);
        // Only the language code is compared (e.g. "pt" for Locale("pt", "BR")), as in
        // getCalendarResourceGroupTranslation.
        criteria.add(Restrictions.eq("locale", localeId.getLanguage()));

        // Each named association path is fetched with a join in the same select; with no
        // fetchJoins the loop does nothing and associations load as mapped.
        for (String fetchJoin : fetchJoins) {
            criteria.setFetchMode(fetchJoin, FetchMode.JOIN);
        }
        return findByCriteria(criteria);
    }

    @Override
    public boolean translationExists(com.valdador.pwfl.calendar.resource.group.CalendarResourceGroupTranslation translation) {
        DetachedCriteria criteria = DetachedCriteria.forClass(com.valdador.pwfl.calendar.resource.group.CalendarResourceGroupTranslation.class);
        criteria.add(Restrictions.eq("locale", translation.getLocale()));
        criteria.add(Restrictions.eq("translatedEntity", translation.getTranslatedEntity()));
        criteria.add(Restrictions.eq("translatedFieldType", translation.getTranslatedFieldType()));

        // A row counts as a duplicate when locale, translated entity and field type all match; the
        // translated value is not compared.
        return countByCriteria(criteria) > 0;
    }

    @Override
    public String getCalendarResourceGroupTranslation(Long entityId, TranslatedFieldType translatedFieldType, Locale locale) {
        // The subquery is tied to the outer group alias, so it yields the stored value for that
        // group, language and field type, or null when no row exists, in which case COALESCE
        // returns the group's own name or description column.
        String translationSubQuery = "SELECT translation.value FROM CalendarResourceGroupTranslation translation WHERE translation.translatedEntity = " +
                "calendarResourceGroup AND translation.locale=:locale AND translation.translatedFieldType=:fieldType";

        // Add default value for translation if there is none
        final String hqlQuery = "SELECT COALESCE((" + translationSubQuery + ")," +
                " " + getCalendarResourceGroupColumnNameForFieldType(translatedFieldType) + ")" +
                " FROM CalendarResourceGroupEntity calendarResourceGroup" +
                " WHERE calendarResourceGroup.id=:entityId";
        Query query = queryExecutor.createQuery(hqlQuery);
        query.setParameter("entityId", entityId);
        // Only the language code is bound here (e.g. "pt" for "pt-BR"), matching findByLocale and
        // the translation cache, which keys by language.
        query.setString("locale", locale.getLanguage());
        query.setString("fieldType", translatedFieldType.toString());
        // The query selects from one group by id, so its result is read at index 0; an unknown id
        // gives an empty list and get(0) throws IndexOutOfBoundsException. A null result, as when
        // both the translation and the column are null, becomes an empty string.
        return (String) Optional.ofNullable(query.list().get(0)).orElse("");
    }

    /**
     * Maps NAME and DESCRIPTION to the matching property of the outer alias; any other field type
     * throws IllegalArgumentException while the HQL string is being built, before any query runs.
     */
    private String getCalendarResourceGroupColumnNameForFieldType(TranslatedFieldType translatedFieldType) {
        switch (translatedFieldType) {
            case NAME:
                return "calendarResourceGroup.name";
            case DESCRIPTION:
                return "calendarResourceGroup.description";
            default:
                throw new IllegalArgumentException("Wrong translated field type - " + translatedFieldType.name() + " for CalendarResourceGroupEntity");
        }
    }
}
