/*
 * Declares the contract for password history: recording a user's password, finding past entries
 * that match a given password, and checking expiry, either with or without an explicitly supplied
 * policy profile.
 */
package com.valdador.pwfl.administration.user.security.service;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.security.PasswordPolicyProfile;
import com.valdador.pwfl.administration.user.security.domain.UserPasswordHistory;

import java.util.List;

public interface UserPasswordHistoryService {

    void updateHistory(User user);

    List<UserPasswordHistory> findPasswords(User user, String password);

    boolean hasExpiredPassword(User user);

    boolean hasExpiredPassword(PasswordPolicyProfile policyProfile, User user);
}
