/*
 * Tests how ConfigurationDtoElementConverter, built in a small context together with
 * ParameterGadgetMapper, turns a favourite's parameter into transfer form and back. The lists of
 * views and links are passed on each call in place of stored data. On export, a "myview" parameter
 * of 5, with view 5 named Open and owned by anna, becomes "Open::anna". A "document_set" parameter
 * of 7 becomes its link's name, and an id that matches nothing stays as it is. On import the tests
 * check what each exported text resolves to in the other system.
 */
package com.valdador.pwfl.favourites.configurationTransfer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrarex.database.UserSearchViewTable;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.configuration.dto.favourites.ConfigurationDtoElement;
import com.valdador.pwfl.dashboard.internal.support.ParameterGadgetMapper;
import com.valdador.pwfl.favourites.FavouriteElement;
import com.valdador.pwfl.favourites.FavouritesSet;
import com.valdador.pwfl.favourites.support.model.DisplayNameMode;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * A favourite's parameter in the configuration transfer: a view's id goes out as its name and
 * owner and comes back as the id of the view of that name and owner in the other system, or of the
 * admin's copy named "name-owner"; a link goes by its name; what is not found passes unchanged.
 */
class ConfigurationDtoElementConverterTest {

    /**
     * A view entity with the given id, name and owner, standing for a stored view; the id is set
     * after the builder has run.
     */
    private static UserSearchViewTable view(long id, String name, String owner) {
        UserSearchViewTable view = UserSearchViewTable.builder().viewName(name).userName(owner).build();
        view.setId(id);
        return view;
    }

    /**
     * A favourite element in a named set; only the type and the parameter change between calls,
     * the other fields are fixed.
     */
    private static FavouriteElement element(String type, String parameter) {
        return FavouriteElement.builder().name("fav").type(type).parameter(parameter).displayNameMode(DisplayNameMode.DEFAULT).position(1)
                .set(FavouritesSet.builder().name("set").build()).build();
    }

    @Test
    void parametersAreNamedOnExportAndFoundAgainOnImport() {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ConfigurationDtoElementConverter.class, ParameterGadgetMapper.class)) {
            ConfigurationDtoElementConverter converter = context.getBean(ConfigurationDtoElementConverter.class);
            Link link = new Link();
            link.setId(7L);
            link.setName("Contracts");

            // Of the six lists, the first holds views and the last holds links; the four in
            // between stay empty in these tests.
            ConfigurationDtoElement exportedView = converter.convertToDto(element("myview", "5"), List.of(view(5, "Open", "anna")), List.of(), List.of(), List.of(), List.of());
            ConfigurationDtoElement exportedLink = converter.convertToDto(element("document_set", "7"), List.of(), List.of(), List.of(), List.of(), List.of(link));
            ConfigurationDtoElement exportedMissing = converter.convertToDto(element("myview", "99"), List.of(), List.of(), List.of(), List.of(), List.of());
            assertEquals("Open::anna", exportedView.getParameter());
            assertEquals("Contracts", exportedLink.getParameter());
            // No view has id 99, so the parameter passes unchanged.
            assertEquals("99", exportedMissing.getParameter());

            Link otherLink = new Link();
            otherLink.setId(70L);
            otherLink.setName("Contracts");
            // The other system has a view named Open owned by anna, with id 50, so the parameter
            // becomes "50".
            assertEquals("50", converter.convertToEntity(exportedView, List.of(view(50, "Open", "anna")), List.of(), List.of(), List.of(), List.of()).getParameter());
            // There is no view by anna, but the admin owns "Open-anna", the name joined to the
            // owner by a hyphen, so its id 51 is taken.
            assertEquals("51", converter.convertToEntity(exportedView, List.of(view(51, "Open-anna", "admin")), List.of(), List.of(), List.of(), List.of()).getParameter());
            // The link is found again by its name Contracts, and it takes the other system's id 70
            // in place of 7.
            assertEquals("70", converter.convertToEntity(exportedLink, List.of(), List.of(), List.of(), List.of(), List.of(otherLink)).getParameter());
            // When nothing matches, the exported text "Open::anna" stays as it is.
            assertEquals("Open::anna", converter.convertToEntity(exportedView, List.of(), List.of(), List.of(), List.of(), List.of()).getParameter());
        }
    }
}
