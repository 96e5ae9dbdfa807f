/*
 * Contract for self-service password assignment: mail an activation link, decode its token, and
 * set the password that the token allows.
 */
package com.valdador.pwfl.administration.user.security.service;

import com.valdador.pwfl.administration.user.User;

public interface SelfPasswordAssignService {

    void sendEmailWithActivationLink(User user);

    void assignPasswordForUser(PasswordAssignToken passwordAssignToken, String password);

    PasswordAssignToken decryptSelfAssignPasswordToken(String token);
}
