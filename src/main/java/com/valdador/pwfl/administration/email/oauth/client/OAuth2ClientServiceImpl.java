/*
 * Validates OAuth2 client entities before the inherited editable-service operations use them, and
 * hands the client DAO to the base class through a setter. Each failed check raises an
 * EmptyPropertyException carrying a localized field label.
 */
package com.valdador.pwfl.administration.email.oauth.client;

import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.EditableServiceImpl;
import com.valdador.pwfl.util.exception.EmptyPropertyException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Implementation of {@link OAuth2ClientService}.
 */
@Service
public class OAuth2ClientServiceImpl extends EditableServiceImpl<OAuth2Client, Long, OAuth2ClientDao> implements OAuth2ClientService {

    @Autowired
    private MessageHelperBean messageHelperBean;

    @Autowired
    public void setDao(OAuth2ClientDao dao) {
        this.dao = dao;
    }

    @Override
    public void validate(OAuth2Client oAuth2Client) {
        // The checks run in order, so a client with a blank name and no method reports only the
        // name; isBlank also treats null and whitespace-only names as missing.
        if (StringUtils.isBlank(oAuth2Client.getName())) {
            throw new EmptyPropertyException(messageHelperBean.getMessage("email_oauth_name"));
        }
        if (oAuth2Client.getAuthenticationMethod() == null) {
            throw new EmptyPropertyException(messageHelperBean.getMessage("email_oauth_authentication_method"));
        }
    }
}
