/*
 * Spring repository that gives MicrosoftGraphRefreshToken entities, keyed by Long, the generic
 * Hibernate editable operations.
 */
package com.valdador.pwfl.microsoft.graph;

import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

@Repository
public class MicrosoftGraphRefreshTokenDaoImpl extends HibernateEditableDao<MicrosoftGraphRefreshToken, Long>
        implements MicrosoftGraphRefreshTokenDao {
}
