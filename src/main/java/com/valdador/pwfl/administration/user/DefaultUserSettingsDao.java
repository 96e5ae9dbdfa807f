/*
 * Package-private persistence contract for default user setting rows: load all, save or delete a
 * batch, and look one up by the setting's name.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.administration.user.UserSettingsService.UserSetting;

import java.util.List;
import java.util.Optional;

interface DefaultUserSettingsDao {

    List<DefaultUserSettingsEntity> findAll();

    void saveAll(List<DefaultUserSettingsEntity> defaultUserSettings);

    void delete(List<DefaultUserSettingsEntity> defaultUserSettings);

    Optional<DefaultUserSettingsEntity> findByName(UserSetting userSetting);
}
