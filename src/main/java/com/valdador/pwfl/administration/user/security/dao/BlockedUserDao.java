package com.valdador.pwfl.administration.user.security.dao;

import com.valdador.pwfl.administration.user.security.domain.BlockedUser;
import com.valdador.pwfl.support.EditableDao;

/**
 * Reads and writes users blocked from logging in.
 */
public interface BlockedUserDao extends EditableDao<BlockedUser, Long> {
}
