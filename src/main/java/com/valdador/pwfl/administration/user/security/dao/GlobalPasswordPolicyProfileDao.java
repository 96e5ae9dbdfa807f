package com.valdador.pwfl.administration.user.security.dao;

import com.valdador.pwfl.administration.user.security.domain.GlobalPasswordPolicyProfile;
import com.valdador.pwfl.support.EditableDao;

/**
 * Reads and writes the global password policy profiles.
 */
public interface GlobalPasswordPolicyProfileDao extends EditableDao<GlobalPasswordPolicyProfile, Long> {
}
