package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.support.EditableDao;

/**
 * Reads and writes User rows.
 */
public interface UserDao extends EditableDao<User, Long> {
}
