package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.administration.user.UserSettingsService.UserSetting;

import java.util.Map;
import java.util.Optional;

/**
 * Service allowing to manage default user settings
 */
public interface DefaultUserSettingsService {

    /**
     * Method to retrieve a list of all default settings
     *
     * @return list of all default settings with theirs values
     */
    Map<String, String> getDefaultSettings();

    /**
     * Method for saving custom default settings
     *
     * @param defaultSettings list of new default settings to save
     */
    void saveDefaultSettings(Map<UserSetting, String> defaultSettings);

    /**
     * Method for retrieving default value for default user-setting param. If the parameter does not exist in the database, then the default plistine value is returned
     *
     * @param userSetting param name
     * @return default value for given param
     */
    Optional<String> getDefaultSetting(UserSetting userSetting);
}
