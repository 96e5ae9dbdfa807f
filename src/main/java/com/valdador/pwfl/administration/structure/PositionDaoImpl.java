/*
 * Hibernate DAO for positions; every operation comes from HibernateEditableDao.
 */
package com.valdador.pwfl.administration.structure;

import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

@Repository
public class PositionDaoImpl extends HibernateEditableDao<Position, Long> implements PositionDao {
}
