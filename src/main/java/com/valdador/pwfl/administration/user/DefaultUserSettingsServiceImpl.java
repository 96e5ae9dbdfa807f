/*
 * Reads and writes default user settings through the DAO, falling back to built-in values for some
 * settings when nothing is stored. Saving replaces rows by name: stored rows with the same names
 * are deleted, the new entities saved, and the user settings cache cleared, all inside one
 * transaction.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.administration.user.UserSettingsService.UserSetting;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.web.ui.SkinRegistry;

import java.beans.ConstructorProperties;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"defaultUserSettingsDao", "skinRegistry"})))
class DefaultUserSettingsServiceImpl implements DefaultUserSettingsService {

    private static final Integer DEFAULT_PAGE_SIZE = 20;
    private static final String DEFAULT_AVATAR = "avatarWithFirstAndLastName";

    private final DefaultUserSettingsDao defaultUserSettingsDao;
    private final SkinRegistry skinRegistry;

    public Map<String, String> getDefaultSettings() {
        // Keys are the stored field names; Collectors.toMap throws IllegalStateException if two
        // rows share a name and NullPointerException if a stored value is null.
        return defaultUserSettingsDao.findAll().stream()
                .collect(Collectors.toMap(DefaultUserSettingsEntity::getFieldName, DefaultUserSettingsEntity::getFieldValue));
    }

    public void saveDefaultSettings(Map<UserSetting, String> defaultSettings) {
        List<DefaultUserSettingsEntity> defaultSettingsEntities = defaultSettings.entrySet().stream()
                .map(entry -> new DefaultUserSettingsEntity(entry.getKey(), entry.getValue()))
                .toList();

        // Delete runs before save because the DAO removes by field name; saving first could let
        // the fresh rows match their own names and be removed.
        defaultUserSettingsDao.delete(defaultSettingsEntities);
        defaultUserSettingsDao.saveAll(defaultSettingsEntities);

        // The settings service is looked up from the Spring context at call time rather than
        // injected, and its cache is cleared only after the new rows are written.
        UserSettingsService userSettingsService = SpringContext.getBean(UserSettingsService.class);
        userSettingsService.invalidateSettingsCache();
    }

    public Optional<String> getDefaultSetting(UserSetting userSetting) {
        // Optional.map turns a null stored value into empty, so a missing row and a null value
        // both use the fallback; for example PAGE_SIZE with no row gives "20".
        String defaultValue = defaultUserSettingsDao.findByName(userSetting).map(DefaultUserSettingsEntity::getFieldValue)
                .orElseGet(() -> getDefaultValueForMissingProperty(userSetting));

        return Optional.ofNullable(defaultValue);
    }

    private String getDefaultValueForMissingProperty(UserSetting userSetting) {
        return switch (userSetting) {
            case TEMPLATE -> skinRegistry.getDefaultSkin().getKey();
            case PAGE_SIZE -> DEFAULT_PAGE_SIZE.toString();
            case TASK_AVATAR, VIEW_AVATAR -> DEFAULT_AVATAR;
            // Any other setting has no built-in value, so getDefaultSetting returns an empty
            // Optional for it.
            default -> null;
        };
    }
}
