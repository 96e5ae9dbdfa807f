/*
 * Hibernate DAO for Microsoft Graph API configurations with String ids, adding nothing to the
 * inherited HibernateEditableDao operations.
 */
package com.valdador.pwfl.administration.authentication.microsoftGraphApi;

import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

@Repository
public class MicrosoftGraphApiAuthenticationDaoImpl
        extends HibernateEditableDao<MicrosoftGraphApiAuthentication, String>
        implements MicrosoftGraphApiAuthenticationDao {
}
