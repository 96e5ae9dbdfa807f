package com.valdador.pwfl.administration.user.security.dao;

import com.valdador.pwfl.administration.user.security.domain.UserPasswordHistory;
import com.valdador.pwfl.support.EditableDao;

/**
 * Reads and writes the users' remembered passwords.
 */
public interface UserPasswordHistoryDao extends EditableDao<UserPasswordHistory, Long> {
}
