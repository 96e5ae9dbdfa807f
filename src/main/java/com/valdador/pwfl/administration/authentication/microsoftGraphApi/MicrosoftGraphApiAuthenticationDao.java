/*
 * Stores Microsoft Graph sign-in configurations under their String ids.
 */
package com.valdador.pwfl.administration.authentication.microsoftGraphApi;

import com.valdador.pwfl.support.EditableDao;

public interface MicrosoftGraphApiAuthenticationDao extends EditableDao<MicrosoftGraphApiAuthentication, String> {
}
