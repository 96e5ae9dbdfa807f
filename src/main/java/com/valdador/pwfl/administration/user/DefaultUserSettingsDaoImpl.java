/*
 * Implements the default-settings persistence on the generic editable Hibernate DAO, using its
 * getAll, save, delete and findOneByProperty.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.administration.user.UserSettingsService.UserSetting;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Repository;

@Repository
class DefaultUserSettingsDaoImpl extends HibernateEditableDao<DefaultUserSettingsEntity, Long> implements DefaultUserSettingsDao {

    @Override
    public List<DefaultUserSettingsEntity> findAll() {
        return getAll();
    }

    @Override
    public void saveAll(List<DefaultUserSettingsEntity> defaultUserSettings) {
        defaultUserSettings.forEach(this::save);
    }

    @Override
    public void delete(List<DefaultUserSettingsEntity> defaultUserSettings) {
        // Removes stored rows whose fieldName equals that of any passed entity, so callers may
        // pass new, unsaved entities; matching compares every stored row with every passed entity.
        getAll().stream()
                .filter(existingSetting -> defaultUserSettings.stream()
                        .anyMatch(setting -> setting.getFieldName().equals(existingSetting.getFieldName())))
                .forEach(this::delete);
    }

    @Override
    public Optional<DefaultUserSettingsEntity> findByName(UserSetting userSetting) {
        // Queries the fieldName column with the setting's name; a missing row becomes an empty
        // Optional.
        return Optional.ofNullable(findOneByProperty("fieldName", userSetting.getName()));
    }
}
