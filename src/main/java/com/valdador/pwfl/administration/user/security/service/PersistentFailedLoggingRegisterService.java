/*
 * Records, counts and clears failed logins as database rows, one row for each failed attempt, tied
 * to the user. Each method first resolves the user by the userName property. A name with no
 * matching user is ignored when recording and clearing, and counts as zero. Counting applies a
 * time window to the stored rows. Clearing removes all of a user's rows whatever their age.
 */
package com.valdador.pwfl.administration.user.security.service;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserDao;
import com.valdador.pwfl.administration.user.security.PersistentFailedLoggingRegister;
import com.valdador.pwfl.administration.user.security.dao.PersistentFailedLoggingRegisterDao;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Keeps the users' failed logins in the database, so that they are counted across restarts and
 * nodes.
 */
@Service
public class PersistentFailedLoggingRegisterService {

    @Autowired
    private PersistentFailedLoggingRegisterDao dao;

    @Autowired
    private UserDao userDao;

    /**
     * A name that no user has is not registered.
     */
    @Transactional
    public void registerFailedLoginAttempt(String userName) {
        User user = userDao.findOneByProperty("userName", userName);
        if (user != null) {
            PersistentFailedLoggingRegister attempt = new PersistentFailedLoggingRegister(user);
            // Each attempt is stamped with the server's current time, and that stamp is what the
            // counting window compares against.
            attempt.setAttemptDate(new Date());
            dao.save(attempt);
        }
    }

    /**
     * @return the user's failed logins of the last invalidateTime milliseconds
     */
    @Transactional(readOnly = true)
    public int getFailedLoggingAttemptsCount(String userName, Long invalidateTime) {
        User user = userDao.findOneByProperty("userName", userName);
        if (user == null) {
            return 0;
        }
        // invalidateTime must not be null because it is unboxed here. For example, with
        // invalidateTime 900000 at time T, only attempts after T minus 15 minutes are counted.
        long since = System.currentTimeMillis() - invalidateTime;
        // All of the user's rows are loaded and filtered in memory, and older rows stay in the
        // table. An attempt exactly on the boundary is not counted because the comparison is
        // strict.
        return (int) dao.getByUser(user).stream().filter(attempt -> attempt.getAttemptDate().getTime() > since).count();
    }

    @Transactional
    public void invalidateFailedLogins(String userName) {
        User user = userDao.findOneByProperty("userName", userName);
        if (user != null) {
            // Every stored attempt of the user is deleted one by one through the DAO, including
            // those already outside any window.
            dao.getByUser(user).forEach(dao::delete);
        }
    }
}
