/*
 * Stores Google sign-in configurations under their String ids.
 */
package com.valdador.pwfl.administration.authentication.googleApi;

import com.valdador.pwfl.support.EditableDao;

public interface GoogleApiAuthenticationDao extends EditableDao<GoogleApiAuthentication, String> {
}
