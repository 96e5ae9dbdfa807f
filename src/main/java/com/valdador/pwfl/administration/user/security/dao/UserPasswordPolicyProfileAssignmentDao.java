package com.valdador.pwfl.administration.user.security.dao;

import com.valdador.pwfl.administration.user.security.domain.UserPasswordPolicyProfileAssignment;
import com.valdador.pwfl.support.EditableDao;

/**
 * Reads and writes the password policy profiles assigned to groups.
 */
public interface UserPasswordPolicyProfileAssignmentDao extends EditableDao<UserPasswordPolicyProfileAssignment, Long> {
}
