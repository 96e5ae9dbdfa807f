/*
 * Data access for favourites sets, keyed by Long id, with the editing operations of EditableDao.
 */
package com.valdador.pwfl.favourites;

import com.valdador.pwfl.support.EditableDao;

interface FavouritesSetDao extends EditableDao<FavouritesSet, Long> {
}
