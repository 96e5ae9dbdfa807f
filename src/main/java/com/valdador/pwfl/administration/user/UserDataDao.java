package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.support.EditableDao;

import java.util.List;

/**
 * Reads and writes the users' settings.
 */
public interface UserDataDao extends EditableDao<UserData, Long> {

    List<UserData> get(String userName);

    /**
     * @return the user's setting of this name, or null when it is not stored
     */
    UserData get(String userName, String settingName);

    void delete(String userName);
}
