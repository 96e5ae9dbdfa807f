/*
 * Reads dashboard translations with Hibernate. Criteria queries filter by locale, translated
 * entity and field type. The value lookup runs one HQL query through QueryExecutor and falls back
 * to the dashboard's own column when no translation row exists. The field-to-column mapping throws
 * ServiceException for field types it does not map.
 */
package com.valdador.pwfl.dashboard.persistence;

import com.valdador.pwfl.dashboard.internal.UserDashboardTranslation;
import com.valdador.pwfl.support.HibernateEditableDao;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.exception.ServiceException;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.hibernate.FetchMode;
import org.hibernate.Query;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class DashboardTranslationDaoImpl extends HibernateEditableDao<UserDashboardTranslation, Long> implements DashboardTranslationDao {

    /**
     * Creates the HQL query for the translated value lookup instead of the inherited session
     * access.
     */
    @Autowired
    private QueryExecutor queryExecutor;

    @Override
    public List<UserDashboardTranslation> findByLocale(Locale locale, String... joins) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(UserDashboardTranslation.class);
        // Matched against the language code, e.g. "en" for Locale en_US.
        detachedCriteria.add(Restrictions.eq("locale", locale.getLanguage()));
        // The translated dashboard's shares use select fetching, so they are not joined into this
        // query's rows.
        detachedCriteria.setFetchMode("translatedEntity.dashboardShares", FetchMode.SELECT);

        // Each given association path is fetched by join in the same query; an empty array adds
        // none.
        for (String join : joins) {
            detachedCriteria.setFetchMode(join, FetchMode.JOIN);
        }

        return findByCriteria(detachedCriteria);
    }

    @Override
    public boolean translationExists(UserDashboardTranslation userDashboardTranslation) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(UserDashboardTranslation.class);
        // Compares the given translation's locale value as is, unlike findByLocale, which reduces
        // a Locale to its language code.
        detachedCriteria.add(Restrictions.eq("locale", userDashboardTranslation.getLocale()));
        detachedCriteria.add(Restrictions.eq("translatedEntity", userDashboardTranslation.getTranslatedEntity()));
        detachedCriteria.add(Restrictions.eq("translatedFieldType", userDashboardTranslation.getTranslatedFieldType()));

        // True when at least one stored row has the same locale, dashboard and field type.
        return countByCriteria(detachedCriteria) > 0;
    }

    @Override
    public String getUserDashboardTranslation(Long userDashboardId, TranslatedFieldType fieldType, Locale locale) {
        // Correlated subquery: ud is the dashboard of the outer query it is embedded in below.
        String hqlQueryTranslation = "SELECT udt.value FROM UserDashboardTranslation udt " +
                                     "WHERE udt.translatedEntity = ud " +
                                     "AND udt.locale=:locale " +
                                     "AND udt.translatedFieldType=:fieldType";

        // COALESCE returns the translation when one exists, else the dashboard's own field. For
        // example, with fieldType NAME and no row for locale de, the result is ud.name. An
        // unmapped field type throws before any query is created.
        String hqlQuery = "SELECT COALESCE((" + hqlQueryTranslation + "), " +
                          getUserDashboardColumnNameForFieldType(fieldType) + ") " +
                          "FROM UserDashboard ud " +
                          "WHERE ud.id=:entityId";

        Query query = queryExecutor.createQuery(hqlQuery);
        query.setParameter("entityId", userDashboardId);
        // Binds the language code and the enum's toString, the forms the subquery compares
        // against.
        query.setString("locale", locale.getLanguage());
        query.setString("fieldType", fieldType.toString());

        // A null value, meaning no translation and a null column, becomes the empty string. An id
        // with no dashboard gives an empty list, on which get(0) throws IndexOutOfBoundsException.
        return (String) Optional.ofNullable(query.list().get(0)).orElse("");
    }

    /**
     * The returned text is inserted into the HQL, so it must stay a fixed property path; only
     * NAME, DESCRIPTION and ABBREVIATION are mapped.
     */
    private String getUserDashboardColumnNameForFieldType(TranslatedFieldType fieldType) {
        switch (fieldType) {
            case NAME:
                return "ud.name";
            case DESCRIPTION:
                return "ud.description";
            case ABBREVIATION:
                return "ud.abbreviation";
            default:
                throw new ServiceException("Wrong translated field type - " + fieldType.name() + " for UserDashboard entity");
        }
    }
}
