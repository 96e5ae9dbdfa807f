/*
 * Hibernate DAO for Google API configurations keyed by String, with all behaviour inherited from
 * HibernateEditableDao.
 */
package com.valdador.pwfl.administration.authentication.googleApi;

import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

@Repository
public class GoogleApiAuthenticationDaoImpl extends HibernateEditableDao<GoogleApiAuthentication, String>
        implements GoogleApiAuthenticationDao {
}
