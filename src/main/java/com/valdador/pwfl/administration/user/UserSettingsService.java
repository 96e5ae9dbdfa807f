package com.valdador.pwfl.administration.user;

import com.valdador.plugin.framework.defaultView.DefaultView;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The settings that each user chooses: language, page size, skin and default view.
 */
public interface UserSettingsService {

    /**
     * A setting of a user, stored under its name.
     */
    enum UserSetting {
        LANGUAGE("language"),
        PAGE_SIZE("pageSize"),
        TEMPLATE("template"),
        COMPACT_TEMPLATE("compactTemplate"),
        DEFAULT_VIEW("defaultView"),
        TASK_AVATAR("taskAvatar"),
        VIEW_AVATAR("viewAvatar");

        private final String name;

        UserSetting(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * @return the setting of this name, letter case aside, or null when there is none
         */
        public static UserSetting fromString(String name) {
            for (UserSetting setting : values()) {
                if (setting.name.equalsIgnoreCase(name)) {
                    return setting;
                }
            }
            return null;
        }
    }

    String getSetting(String username, UserSetting setting);

    Map<String, String> getSettings(String username);

    void setUserSetting(String username, Map<String, String> settings) throws UserNotFoundException;

    void setUserSetting(User user, String settingName, String value);

    void deleteUserSettings(String username);

    Locale getUserLocale(String username);

    int getUserPageSize(String username);

    List<DefaultView> getDefaultUserViews(String username);

    void invalidateSettingsCache();
}
