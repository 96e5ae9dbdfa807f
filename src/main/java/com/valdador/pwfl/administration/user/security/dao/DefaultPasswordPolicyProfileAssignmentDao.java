package com.valdador.pwfl.administration.user.security.dao;

import com.valdador.pwfl.administration.user.security.domain.DefaultPasswordPolicyProfileAssignment;
import com.valdador.pwfl.support.EditableDao;

/**
 * Reads and writes the default password policy profiles of groups.
 */
public interface DefaultPasswordPolicyProfileAssignmentDao extends EditableDao<DefaultPasswordPolicyProfileAssignment, Long> {
}
