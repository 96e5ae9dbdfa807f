package com.valdador.pwfl.administration.email.oauth.connection;

import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

/**
 * Implementation of {@link OAuth2ConnectionDao}.
 */
@Repository
public class OAuth2ConnectionDaoImpl extends HibernateEditableDao<OAuth2Connection, Long> implements OAuth2ConnectionDao {

}
