package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.support.EditableDao;

import java.util.Optional;

/**
 * Reads and writes the users' avatars.
 */
public interface UserAvatarDao extends EditableDao<UserAvatar, Long> {

    Optional<UserAvatar> findByUserName(String userName, boolean mini);
}
