/*
 * Serves calendar resource group translations: it checks input, hands persistence to the
 * translation DAO and looks up groups through the group DAO. Update and delete first fetch the
 * translation by id and raise a ServiceException when it is missing. Additions are checked for
 * required fields and duplicates before saving. Reading one translated field goes through the
 * config element translations cache, with the DAO query supplied as the loader. Each public method
 * runs in a transaction from the class-level annotation.
 */
package com.valdador.pwfl.calendar.resource.group;

import com.valdador.pwfl.calendar.resource.exception.CalendarResourceGroupNotFoundException;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.translation.ConfigElementTranslationsCache;
import com.valdador.pwfl.translation.TranslatedConfigElementType;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.EditableServiceImpl;
import com.valdador.pwfl.util.exception.ServiceException;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import lombok.AllArgsConstructor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
@AllArgsConstructor(onConstructor = @__(@Autowired))
class CalendarResourceGroupTranslationServiceImpl
        extends EditableServiceImpl<CalendarResourceGroupTranslation, Long, CalendarResourceGroupTranslationDao>
        implements com.valdador.pwfl.calendar.resource.group.CalendarResourceGroupTranslationService {

    private final MessageHelperBean messageHelper;

    private final ConfigElementTranslationsCache configElementTranslationsCache;

    private final CalendarResourceGroupEntityDao calendarResourceGroupEntityDao;

    /**
     * The inherited dao field is assigned here, so it is not final; the Lombok constructor leaves
     * it out and Spring sets it through this setter after construction.
     */
    @Autowired
    public void setDao(CalendarResourceGroupTranslationDao dao) {
        this.dao = dao;
    }

    @Override
    public List<com.valdador.pwfl.calendar.resource.group.CalendarResourceGroupTranslation> getCalendarResourceGroupTranslationsForLocale(
            Locale locale, String... fetchJoins) {
        return dao.findByLocale(locale, fetchJoins);
    }

    @Override
    public void updateCalendarResourceGroupTranslation(Long id, String value) {
        com.valdador.pwfl.calendar.resource.group.CalendarResourceGroupTranslation translation = getCalendarResourceGroupTranslationEntity(id);
        translation.setValue(value);
        dao.update(translation);
    }

    @Override
    public void deleteCalendarResourceGroupTranslation(Long id) {
        com.valdador.pwfl.calendar.resource.group.CalendarResourceGroupTranslation translation = getCalendarResourceGroupTranslationEntity(id);
        dao.delete(translation);
    }

    @Override
    public Long addCalendarResourceGroupTranslation(Long resourceGroupId, com.valdador.pwfl.calendar.resource.group.CalendarResourceGroupTranslation translation) {
        // The group is looked up only when the caller left translatedEntity empty; an unknown
        // resourceGroupId then throws CalendarResourceGroupNotFoundException before validation. A
        // translation that already carries an entity keeps it, even if it differs from
        // resourceGroupId.
        if (translation.getTranslatedEntity() == null) translation.setTranslatedEntity(getCalendarResourceGroupEntity(resourceGroupId));
        // Runs after the entity is set, so here the required-field check can fail only on a
        // missing field type; a duplicate of locale, group and field type is rejected before save
        // returns the new id.
        validateCalendarResourceGroupTranslation(translation);
        return dao.save(translation);
    }

    private void validateCalendarResourceGroupTranslation(com.valdador.pwfl.calendar.resource.group.CalendarResourceGroupTranslation translation) {
        if (translation.getTranslatedEntity() == null || translation.getTranslatedFieldType() == null) {
            throw new ServiceException(messageHelper.getMessage("Jedno_z_wymaganych_pol_jest_puste"));
        }
        boolean translationExists = dao.translationExists(translation);
        if(translationExists){
            throw new ServiceException(messageHelper.getMessage("Tlumaczenie_dla_grupy_zasobow_kalendarza_juz_istnieje", translation.getTranslatedEntity().getId()));
        }
    }

    @Override
    public void deleteCalendarResourceGroupTranslationsForLocale(Locale locale) {
        // Translations are loaded without fetch joins and deleted one at a time through the DAO;
        // an empty result deletes nothing.
        dao.findByLocale(locale).forEach(dao::delete);
    }

    @Override
    public String getCalendarResourceGroupTranslation(Long entityId, TranslatedFieldType translatedFieldType) {
        // Uses the locale Spring has bound to the current thread, such as the request locale in a
        // web call, or the system default when none is bound.
        return getCalendarResourceGroupTranslation(entityId, translatedFieldType, LocaleContextHolder.getLocale());
    }

    @Override
    public String getCalendarResourceGroupTranslation(Long entityId, TranslatedFieldType translatedFieldType, Locale locale) {
        // The cache is keyed by locale, element type, entity id and field type. When the cache
        // needs to load a value, the supplier runs the DAO query, which returns the translation or
        // the group's own column value.
        return configElementTranslationsCache.getTranslation(locale, TranslatedConfigElementType.CALENDAR_RESOURCE_GROUP,
                entityId, translatedFieldType, () ->
                        dao.getCalendarResourceGroupTranslation(entityId, translatedFieldType, locale)
        );
    }

    /**
     * A null from dao.get becomes a ServiceException carrying the id, so update and delete never
     * act on a missing row.
     */
    private com.valdador.pwfl.calendar.resource.group.CalendarResourceGroupTranslation getCalendarResourceGroupTranslationEntity(Long id) {
        return Optional.ofNullable(dao.get(id)).orElseThrow(() -> new ServiceException(
                messageHelper.getMessage("Tlumaczenie_grupy_zasobow_kalendarza_nie_istnieje", id)));
    }

    private CalendarResourceGroupEntity getCalendarResourceGroupEntity(Long id) {
        return Optional.ofNullable(calendarResourceGroupEntityDao.get(id)).orElseThrow(() -> new CalendarResourceGroupNotFoundException(
                messageHelper.getMessage("Nie_znaleziono_grupy_zasobow_o_podanym_id", id)));
    }
}
