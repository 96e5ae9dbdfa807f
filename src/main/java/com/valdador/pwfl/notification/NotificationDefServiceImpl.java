/*
 * Transactional Spring service for notification definitions and the create, update and delete of
 * their per-locale translations. Most reads go through the injected DAOs; process activities are
 * instead read with a Hibernate criteria run inside TransactionWrapper. Adding a translation first
 * attaches the parent definition when it is absent, then checks that the entity and field type are
 * set and that no duplicate exists, and only then saves. Translated field values are served
 * through ConfigElementTranslationsCache, whose supplier runs an HQL query that yields the stored
 * translation or, failing that, the definition's own column.
 */
package com.valdador.pwfl.notification;

import com.talrarex.database.notifications.NotificationDefTable;
import com.talrarex.database.notifications.NotificationProcActTable;
import com.talrarex.database.notifications.NotificationRecipientTable;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.translation.ConfigElementTranslationsCache;
import com.valdador.pwfl.translation.TranslatedConfigElementType;
import com.valdador.pwfl.translation.configElements.NotificationDefTranslation;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.BaseFinderImpl;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.exception.ServiceException;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.hibernate.Query;
import org.hibernate.criterion.DetachedCriteria;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class NotificationDefServiceImpl extends BaseFinderImpl<NotificationDefTable, Long, NotificationDefDao> implements
        NotificationDefService {

    @Autowired
    private NotificationDefTranslationDao translationDao;
    @Autowired
    private NotificationRecipientDao recipientDao;
    @Autowired
    private QueryExecutor queryExecutor;
    @Autowired
    private ConfigElementTranslationsCache configElementTranslationsCache;

    /**
     * Fills the inherited dao field, which BaseFinderImpl and this class's own lookups such as
     * getAllNotificationDefs and addNotificationDefTranslation read.
     */
    @Autowired
    public void setDao(NotificationDefDao dao) {
        this.dao = dao;
    }

    @Override
    public List<NotificationDefTable> getAllNotificationDefs() {
        return dao.getAll();
    }

    @Override
    public List<NotificationProcActTable> getAllProcessesNotificationActivities() {
        // No DAO for NotificationProcActTable is injected, so the list comes from a criteria run
        // in the session TransactionWrapper supplies; the criteria has no restrictions and returns
        // every row.
        return TransactionWrapper.get().doInHibernateTransaction(session -> {
            DetachedCriteria dc = DetachedCriteria.forClass(NotificationProcActTable.class);
            return dc.getExecutableCriteria(session).list();
        });
    }

    @Override
    public List<NotificationRecipientTable> getAllProcessesNotificationsRecipients() {
        return recipientDao.getAll();
    }

    @Override
    public List<NotificationDefTranslation> getNotificationDefTranslationsForLocale(Locale locale, String... joins) {
        return translationDao.findByLocale(locale, joins);
    }

    @Override
    public void deleteNotificationDefTranslationsForLocale(Locale locale) {
        // Loads every translation for the locale and deletes them one at a time through the DAO
        // rather than with a bulk statement; an empty result deletes nothing.
        translationDao.findByLocale(locale).forEach(translation -> translationDao.delete(translation));
    }

    @Override
    public Long addNotificationDefTranslation(Long notificationDefId, NotificationDefTranslation notificationDefTranslation) {
        // A translation that already references its definition skips the lookup and
        // notificationDefId is ignored; otherwise the id must name an existing definition or a
        // ServiceException is thrown.
        if (notificationDefTranslation.getTranslatedEntity() == null) {
            NotificationDefTable notificationDef = dao.get(notificationDefId);
            if (notificationDef == null)
                throw new ServiceException(MessageHelper.getMessage("Powiadomienie_email_nie_istnieje", notificationDefId));
            notificationDefTranslation.setTranslatedEntity(notificationDef);
        }
        // The entity is always set by this point, so validation can reject only a missing field
        // type or an existing duplicate.
        validateTranslation(notificationDefTranslation);

        return translationDao.save(notificationDefTranslation);
    }

    @Override
    public void updateNotificationDefTranslation(Long id, String newValue) {
        NotificationDefTranslation notificationDefTranslation = translationDao.get(id);
        if (notificationDefTranslation == null)
            throw new ServiceException(MessageHelper.getMessage("Tlumaczenie_powiadomienia_email_nie_istnieje", id));
        // Only the value changes; locale, field type and entity stay as stored.
        notificationDefTranslation.setValue(newValue);
        translationDao.update(notificationDefTranslation);
    }

    @Override
    public void deleteNotificationDefTranslation(Long id) {
        NotificationDefTranslation notificationDefTranslation = translationDao.get(id);
        if (notificationDefTranslation == null)
            throw new ServiceException(MessageHelper.getMessage("Tlumaczenie_powiadomienia_email_nie_istnieje", id));
        translationDao.delete(notificationDefTranslation);
    }

    @Override
    @Transactional
    public String getNotificationDefTranslation(Long entityId, TranslatedFieldType fieldType) {
        // Takes the locale bound to the current thread by Spring's LocaleContextHolder.
        return getNotificationDefTranslation(entityId, fieldType, LocaleContextHolder.getLocale());
    }

    @Override
    @Transactional
    public String getNotificationDefTranslation(Long entityId, TranslatedFieldType fieldType, Locale locale) {
        // The key passed to the cache combines locale, the EMAIL_SUBJECT element type, entity id
        // and field type; the supplier reads the value from the database for the cache to use.
        return configElementTranslationsCache.getTranslation(locale, TranslatedConfigElementType.EMAIL_SUBJECT, entityId,
                fieldType, () -> getNotificationDefTranslationFromBase(entityId, fieldType, locale));
    }

    @Override
    @Transactional
    public void deleteNotificationRecipientsByResourceId(String resourceId, String recipientType) {
        // Each match is deleted individually through the DAO; with no matches nothing happens.
        recipientDao.getRecipientsForResource(resourceId, recipientType)
                .forEach(recipientDao::delete);
    }

    private String getNotificationDefTranslationFromBase(Long entityId, TranslatedFieldType fieldType, Locale locale) {
        // Correlated subquery: pt is tied to the outer definition p, so it picks the stored
        // translation for that definition, locale language and field type.
        String hqlQueryTranslation = "SELECT pt.value FROM NotificationDefTranslation pt WHERE pt.translatedEntity = p"
                                     + " AND pt.locale=:locale AND pt.translatedFieldType=:fieldType";


        // COALESCE yields the translation when the subquery finds one and otherwise the
        // definition's own column; for example, SUBJECT with no row for locale "de" returns
        // p.subject.
        String hqlQuery = "SELECT COALESCE((" + hqlQueryTranslation + ")"
                          + ", " + getNotificationDefColumnNameForFieldType(fieldType) + ")"
                          + " FROM NotificationDefTable p WHERE p.id=:entityId";


        Query query = queryExecutor.createQuery(hqlQuery);
        query.setParameter("entityId", entityId);
        // Matching uses the language code only, so en_US and en_GB both look up "en".
        query.setString("locale", locale.getLanguage());
        // The field type is bound as its toString text and compared with translatedFieldType.
        query.setString("fieldType", fieldType.toString());

        // The query returns one row per matching definition, so an unknown entityId leaves the
        // list empty and get(0) throws IndexOutOfBoundsException; a null result, when both sources
        // are null, becomes an empty string.
        return (String) Optional.ofNullable(query.list().get(0)).orElse("");
    }

    /**
     * Maps a field type to the HQL path of the definition's untranslated column; SUBJECT is the
     * only supported type, and any other throws ServiceException before the query is built.
     */
    private String getNotificationDefColumnNameForFieldType(TranslatedFieldType fieldType) {
        switch (fieldType) {
            case SUBJECT:
                return "p.subject";
            default:
                throw new ServiceException("Wrong translated field type - " + fieldType.name() + " for NotificationDef entity");
        }
    }

    private void validateTranslation(NotificationDefTranslation notificationDefTranslation) {
        // Both required-field checks run before the duplicate lookup, so translationExists is
        // never reached with an incomplete translation.
        if (notificationDefTranslation.getTranslatedEntity() == null || notificationDefTranslation.getTranslatedFieldType() == null) {
            throw new ServiceException(MessageHelper.getMessage("Jedno_z_wymaganych_pol_jest_puste"));
        } else if (translationDao.translationExists(notificationDefTranslation)) {
            // The duplicate error names the definition id, not the translation id.
            throw new ServiceException(MessageHelper.getMessage("Tlumaczenie_dla_powiadomienia_email_juz_istnieje",
                    notificationDefTranslation.getTranslatedEntity().getId()));
        }
    }

}
