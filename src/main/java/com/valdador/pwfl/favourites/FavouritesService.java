package com.valdador.pwfl.favourites;

import com.valdador.pwfl.support.EditableService;

/**
 * Users' sets of favourites.
 */
public interface FavouritesService extends EditableService<FavouritesSet, Long> {
    /**
     * Throws UserNotFoundException for an unknown login.
     */
    FavouritesSet createFavouritesSet(String userName, String name, String description);

    /**
     * Stores the set with its elements; each element belongs to the set.
     */
    void updateFavourites(FavouritesSet favouritesSet);
}
