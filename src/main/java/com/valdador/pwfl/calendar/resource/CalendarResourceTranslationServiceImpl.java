/*
 * Transactional service for calendar resource translations on top of the translation DAO and
 * ConfigElementTranslationsCache. Every write evicts cached translations, for the single affected
 * resource or for all resources after a bulk delete, so later reads reload from the database.
 * Reads go through the cache, which runs the DAO's COALESCE lookup as a loader on a miss. Adding
 * fills in the resource if needed, validates required fields and uniqueness, and only then saves.
 */
package com.valdador.pwfl.calendar.resource;

import com.valdador.pwfl.calendar.resource.exception.CalendarResourceNotFoundException;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.translation.ConfigElementTranslationsCache;
import com.valdador.pwfl.translation.TranslatedConfigElementType;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.EditableServiceImpl;
import com.valdador.pwfl.util.exception.ServiceException;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@RequiredArgsConstructor(onConstructor = @__(@Autowired))
@Service
@Transactional
class CalendarResourceTranslationServiceImpl
    extends EditableServiceImpl<CalendarResourceTranslation, Long, CalendarResourceTranslationDao>
    implements CalendarResourceTranslationService {

    private final MessageHelperBean messageHelper;
    private final ConfigElementTranslationsCache configElementTranslationsCache;
    private final CalendarResourceEntityDao calendarResourceEntityDao;

    /**
     * Fills the inherited dao field that every method here uses.
     */
    @Autowired
    public void setDao(CalendarResourceTranslationDao dao) {
        this.dao = dao;
    }

    @Override
    public List<CalendarResourceTranslation> getCalendarResourceTranslationsForLocale(Locale locale, String... joins) {
        // Joins pass straight through, e.g. JOIN_TRANSLATED_ENTITY to load resources eagerly.
        return dao.findByLocale(locale, joins);
    }

    @Override
    public void updateCalendarResourceTranslation(Long id, String newValue) {
        // Throws ServiceException when no row has this id.
        CalendarResourceTranslation calendarResourceTranslation = getCalendarResourceTranslationEntity(id);
        calendarResourceTranslation.setValue(newValue);
        dao.update(calendarResourceTranslation);
        // Eviction follows the update so the next read loads the new value instead of the cached
        // one.
        configElementTranslationsCache.invalidateTranslations(TranslatedConfigElementType.CALENDAR_RESOURCE, calendarResourceTranslation.getTranslatedEntity().getId());
    }

    @Override
    public void deleteCalendarResourceTranslation(Long id) {
        CalendarResourceTranslation calendarResourceTranslation = getCalendarResourceTranslationEntity(id);
        dao.delete(calendarResourceTranslation);
        // The deleted entity's resource reference is still read here to find which cache entries
        // to evict.
        configElementTranslationsCache.invalidateTranslations(TranslatedConfigElementType.CALENDAR_RESOURCE, calendarResourceTranslation.getTranslatedEntity().getId());
    }

    @Override
    public Long addCalendarResourceTranslation(Long calendarResourceId, CalendarResourceTranslation calendarResourceTranslation) {
        // assign calendar resource entity if it is not assigned to translation object
        if (calendarResourceTranslation.getTranslatedEntity() == null) {
            // Throws CalendarResourceNotFoundException for an unknown id.
            calendarResourceTranslation.setTranslatedEntity(getCalendarResourceEntity(calendarResourceId));
        }

        // Must follow the assignment above, since validation requires translatedEntity.
        validateCalendarResourceTranslation(calendarResourceTranslation);

        // Eviction precedes the save; the generated id is returned.
        configElementTranslationsCache.invalidateTranslations(TranslatedConfigElementType.CALENDAR_RESOURCE, calendarResourceTranslation.getTranslatedEntity().getId());
        return dao.save(calendarResourceTranslation);
    }

    private void validateCalendarResourceTranslation(CalendarResourceTranslation calendarResourceTranslation) {
        // Only resource and field type are required; locale and value are not checked.
        if (calendarResourceTranslation.getTranslatedEntity() == null || calendarResourceTranslation.getTranslatedFieldType() == null) {
            throw new ServiceException(messageHelper.getMessage("Jedno_z_wymaganych_pol_jest_puste"));
        }

        // Duplicate means same locale, resource and field type; the message reports the resource
        // id.
        if (dao.translationExists(calendarResourceTranslation)) {
            throw new ServiceException(
                messageHelper.getMessage("Tlumaczenie_dla_zasobu_kalendarza_juz_istnieje",
                        new Object[]{calendarResourceTranslation.getTranslatedEntity().getId()})
            );
        }
    }

    @Override
    public void deleteCalendarResourceTranslationsForLocale(Locale locale) {
        // Rows are deleted one by one; the whole cache is cleared because any number of resources
        // may be affected.
        dao.findByLocale(locale).forEach(dao::delete);
        configElementTranslationsCache.invalidateAll();
    }

    @Override
    public String getCalendarResourceTranslation(Long entityId, TranslatedFieldType fieldType) {
        // Uses the current thread's locale from Spring's LocaleContextHolder.
        return getCalendarResourceTranslation(entityId, fieldType, LocaleContextHolder.getLocale());
    }

    @Override
    public String getCalendarResourceTranslation(Long entityId, TranslatedFieldType fieldType, Locale locale) {
        // The supplier runs only on a cache miss for this locale, resource type, id and field.
        return configElementTranslationsCache.getTranslation(
                locale,
                TranslatedConfigElementType.CALENDAR_RESOURCE,
                entityId,
                fieldType,
                () -> dao.getCalendarResourceTranslation(entityId, fieldType, locale)
        );
    }

    private CalendarResourceTranslation getCalendarResourceTranslationEntity(Long id) {
        // A null from dao.get becomes a ServiceException carrying the id.
        return Optional.ofNullable(dao.get(id))
                .orElseThrow(
                        () -> new ServiceException(messageHelper.getMessage("Tlumaczenie_zasobu_kalendarza_nie_istnieje",
                                new Object[]{id}))
                );
    }

    /**
     * Missing resources raise CalendarResourceNotFoundException rather than ServiceException.
     */
    private CalendarResourceEntity getCalendarResourceEntity(Long id) {
        return Optional.ofNullable(calendarResourceEntityDao.get(id))
                .orElseThrow(
                        () -> new CalendarResourceNotFoundException(id)
                );
    }
}
