package com.valdador.pwfl.administration.user.security.dao;

import com.valdador.pwfl.administration.user.security.domain.UserPasswordPolicyProfile;
import com.valdador.pwfl.support.EditableDao;

/**
 * Reads and writes the password policy profiles.
 */
public interface UserPasswordPolicyProfileDao extends EditableDao<UserPasswordPolicyProfile, Long> {
}
