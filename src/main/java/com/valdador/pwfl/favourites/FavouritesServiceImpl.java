/*
 * Transactional favourites service. Creating a set looks the user up by login and saves a new,
 * empty set for them. Updating re-links every element to its set and then merges the whole graph.
 * Generic operations come from EditableServiceImpl, whose dao field the constructor fills.
 */
package com.valdador.pwfl.favourites;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.EditableServiceImpl;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
class FavouritesServiceImpl extends EditableServiceImpl<FavouritesSet, Long, FavouritesSetDao> implements FavouritesService {

    private final UserFinder userFinder;
    private final MessageHelperBean messageHelper;

    @Autowired
    FavouritesServiceImpl(FavouritesSetDao dao, UserFinder userFinder, MessageHelperBean messageHelper) {
        // The dao field is inherited, so it is assigned here rather than declared final in this
        // class.
        this.dao = dao;
        this.userFinder = userFinder;
        this.messageHelper = messageHelper;
    }

    @Override
    public FavouritesSet createFavouritesSet(String userName, String name, String description) {
        // A null result from the finder means no such login. The error message is localised
        // through MessageHelperBean with the login as its argument.
        User user = Optional.ofNullable(userFinder.findByUserName(userName))
                .orElseThrow(() -> new UserNotFoundException(messageHelper.getMessage("Nie_znaleziono_uzytkownika_o_loginie", userName)));
        FavouritesSet set = FavouritesSet.builder().name(name).description(description).user(user).build();
        dao.save(set);
        return set;
    }

    @Override
    public void updateFavourites(FavouritesSet favouritesSet) {
        // The element side owns the relation (mappedBy = "set"), so each element's set must point
        // to this set before merging for the link to be stored.
        favouritesSet.getElements().forEach(element -> element.setSet(favouritesSet));
        // merge copies the state onto the managed set. With orphanRemoval, elements no longer in
        // the list are deleted.
        dao.merge(favouritesSet);
    }
}
