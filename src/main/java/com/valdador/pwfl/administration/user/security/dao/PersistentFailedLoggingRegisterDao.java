/*
 * Data-access contract for persisted failed-login records, which adds a lookup of every record
 * belonging to one user to the inherited editable operations.
 */
package com.valdador.pwfl.administration.user.security.dao;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.security.PersistentFailedLoggingRegister;
import com.valdador.pwfl.support.EditableDao;

import java.util.List;

public interface PersistentFailedLoggingRegisterDao extends EditableDao<PersistentFailedLoggingRegister, Long> {

    public List<PersistentFailedLoggingRegister> getByUser(User user);

}
