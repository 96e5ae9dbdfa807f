package com.valdador.pwfl.administration.email.oauth.client;

import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

/**
 * Implementation of {@link OAuth2ClientDao}.
 */
@Repository
public class OAuth2ClientDaoImpl extends HibernateEditableDao<OAuth2Client, Long> implements OAuth2ClientDao {
}
