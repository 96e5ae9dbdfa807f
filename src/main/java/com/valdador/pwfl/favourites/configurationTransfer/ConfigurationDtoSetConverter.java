/*
 * Turns one favourites set into its transfer object for configuration export. The set's own fields
 * are copied directly, and the element conversion goes to the element converter. The lists of
 * views, dashboards, reports, document classes and links already in the database are passed
 * through untouched, so the element converter can resolve each element's parameters against them.
 */
package com.valdador.pwfl.favourites.configurationTransfer;

import com.talrarex.database.UserSearchViewTable;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.configuration.dto.favourites.ConfigurationDtoSet;
import com.valdador.pwfl.dashboard.internal.UserDashboard;
import com.valdador.pwfl.favourites.FavouritesSet;
import com.valdador.pwfl.report.ReportsTableWrapper;

import java.util.LinkedHashSet;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A user's set of favourites in its transfer form: its name, description and owner, and its
 * elements, whose parameters name their objects as another system can find them.
 */
@Component
class ConfigurationDtoSetConverter {

    @Autowired
    private ConfigurationDtoElementConverter elementConverter;

    public ConfigurationDtoSet convertToDto(FavouritesSet set, List<UserSearchViewTable> viewsInBase, List<UserDashboard> dashboardsInBase,
                                            List<ReportsTableWrapper> reportsInBase, List<DocumentClass> docClassesInBase, List<Link> linksInBase) {
        ConfigurationDtoSet dto = new ConfigurationDtoSet();
        // The metadata's display value and the DTO name both take the set's name.
        dto.getMetadata().setDisplayValue(set.getName());
        dto.setName(set.getName());
        dto.setDescription(set.getDescription());
        // The set must have a user, or this throws a NullPointerException.
        dto.setUserName(set.getUser().getUserName());
        // Copying into a LinkedHashSet keeps the elements' iteration order and drops any element
        // that equals an earlier one before conversion.
        dto.getElements().setList(elementConverter.convertToDto(new LinkedHashSet<>(set.getElements()), viewsInBase, dashboardsInBase,
                reportsInBase, docClassesInBase, linksInBase));
        return dto;
    }
}
