/*
 * Runs FavouritesService through the program's full root context from applicationContext.xml. It
 * stores a user under a random login, creates a set for that user and adds two elements in an
 * order that differs from their positions. It then updates the set, reads it back, removes one
 * element and updates again. Last it checks that an unknown login is refused and deletes the set.
 * The random login keeps each run apart from data that earlier runs left.
 */
package com.valdador.pwfl.favourites;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valdador.pwfl.StartTestContext;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserDao;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.favourites.support.model.DisplayNameMode;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * A user's sets of favourites through the FavouritesService bean of the program's root context:
 * a set is made for a stored user and keeps its elements in their order; an unknown login is
 * refused.
 */
class FavouritesServiceTest {

    @Test
    void aUsersSetKeepsItsElementsInOrder() {
        XmlWebApplicationContext root = StartTestContext.context(null, "/WEB-INF/applicationContext.xml");
        try {
            TransactionTemplate transaction = new TransactionTemplate(root.getBean(PlatformTransactionManager.class));
            String userName = "fav-" + UUID.randomUUID();
            // The save runs inside a transaction that the template opens and commits, so the user
            // is stored before the service looks it up.
            transaction.executeWithoutResult(status -> root.getBean(UserDao.class).save(new User(userName, "secret")));
            FavouritesService favourites = root.getBean(FavouritesService.class);

            FavouritesSet set = favourites.createFavouritesSet(userName, "Daily", "what I open every day");
            // Invoices is added first but has position 1, and Inbox second with position 0; the
            // read back below expects Inbox first, so elements come back ordered by position and
            // not by the order they were added in.
            set.getElements().add(FavouriteElement.builder().name("Invoices").type("VIEW").parameter("12").position(1)
                    .displayNameMode(DisplayNameMode.DEFAULT).build());
            set.getElements().add(FavouriteElement.builder().name("Inbox").type("ACTIVITIES").position(0)
                    .displayNameMode(DisplayNameMode.DEFAULT).build());
            favourites.updateFavourites(set);

            FavouritesSet stored = favourites.get(set.getId());
            assertEquals(userName, stored.getUser().getUserName());
            assertEquals(List.of("Inbox", "Invoices"), stored.getElements().stream().map(FavouriteElement::getName).toList());

            // an element dropped from the set goes with the next update
            stored.getElements().removeIf(element -> element.getName().equals("Inbox"));
            // The update must carry the removal through, since the next read expects only
            // Invoices.
            favourites.updateFavourites(stored);
            assertEquals(List.of("Invoices"), favourites.get(set.getId()).getElements().stream().map(FavouriteElement::getName).toList());

            // A login that no user has makes createFavouritesSet throw UserNotFoundException.
            assertThrows(UserNotFoundException.class, () -> favourites.createFavouritesSet("nobody-" + UUID.randomUUID(), "Daily", null));
            // The set is read again before it is deleted, so the entity passed to delete is a
            // stored one.
            favourites.delete(favourites.get(set.getId()));
        } finally {
            // Closing in finally releases the context's resources even when an assertion fails.
            root.close();
        }
    }
}
