/*
 * The Spring repository for favourites sets; HibernateEditableDao supplies all its behaviour for
 * this entity.
 */
package com.valdador.pwfl.favourites;

import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

@Repository
class FavouritesSetDaoImpl extends HibernateEditableDao<FavouritesSet, Long> implements FavouritesSetDao {
}
