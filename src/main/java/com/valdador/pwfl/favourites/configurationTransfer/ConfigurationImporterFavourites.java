/*
 * Imports the selected favourites sets from a transfer configuration inside one Spring
 * transaction. Existing sets, all users and the lookup lists for views, dashboards, reports,
 * document classes and links are loaded once up front; the lookup lists come through
 * ConfigurationExporterFavourites. Each selected set is created for its own user when that user
 * exists; otherwise it is created for "admin" under the name "<set>-<user>". Its selected elements
 * are then converted with ConfigurationDtoElementConverter, attached and saved through
 * FavouritesService. The name of each saved set is recorded in the audit under "SETS".
 */
package com.valdador.pwfl.favourites.configurationTransfer;

import com.talrarex.database.UserSearchViewTable;
import com.valdador.plugin.framework.PluginsException;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.dto.favourites.ConfigurationDtoElement;
import com.valdador.pwfl.configuration.dto.favourites.ConfigurationDtoSet;
import com.valdador.pwfl.configuration.dto.favourites.ConfigurationDtoSetsContainer;
import com.valdador.pwfl.dashboard.internal.UserDashboard;
import com.valdador.pwfl.favourites.FavouriteElement;
import com.valdador.pwfl.favourites.FavouritesService;
import com.valdador.pwfl.favourites.FavouritesSet;
import com.valdador.pwfl.report.ReportsTableWrapper;

import java.util.List;
import java.util.Optional;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ConfigurationImporterFavourites {

    private static final Logger log = LoggerFactory.getLogger(ConfigurationImporterFavourites.class);

    @Autowired
    private FavouritesService favouritesService;

    @Autowired
    private UserFinder userFinder;

    @Autowired
    private ConfigurationExporterFavourites configurationExporterFavourites;

    @Autowired
    private ConfigurationDtoElementConverter configurationDtoElementConverter;

    @Transactional
    public void importConfig(ConfigurationDtoSetsContainer config, ConfigurationTransferAudit importAudit) {
        // A null or empty selection imports nothing.
        if (CollectionUtils.isNotEmpty(config.getOnlySelectedElements())) {
            importSets(config.getOnlySelectedElements(), importAudit);
        }
    }

    private void importSets(List<ConfigurationDtoSet> sets, ConfigurationTransferAudit importAudit) {
        // Read once before the loop, so the duplicate checks see only sets that existed before
        // this import began, not sets created earlier in the same loop.
        List<FavouritesSet> setsInBase = favouritesService.getAll();
        List<UserSearchViewTable> viewsInBase = configurationExporterFavourites.getAllViews();
        List<UserDashboard> dashboardsInBase = configurationExporterFavourites.getAllDashboards();
        List<ReportsTableWrapper> reportsInBase = configurationExporterFavourites.getAllReports();
        List<DocumentClass> docClassesInBase = configurationExporterFavourites.getAllDocClasses();
        List<Link> linksInBase = configurationExporterFavourites.getAllLinks();
        List<User> allUsersInBase = userFinder.getAll();

        for (ConfigurationDtoSet set : sets) {
            // Each set's metadata flag is checked here in addition to the container's
            // getOnlySelectedElements() selection.
            if (set.getMetadata().isSelected()) {
                FavouritesSet newSet;
                // A blank user name never matches, so such sets go to the admin branch.
                Optional<User> user = getUser(allUsersInBase, set.getUserName());
                if (user.isPresent()) {
                    // A set with the same name for the same user is skipped with a warning, and
                    // nothing is audited for it.
                    if (checkSetExistsInBase(set.getName(), set.getUserName(), setsInBase)) {
                        log.warn("Favourites set + " + set.getName() + " assigned to user " + set.getUserName() + " exist in base. Set skipped");
                        continue;
                    }
                    newSet = favouritesService.createFavouritesSet(set.getUserName(), set.getName(), set.getDescription());
                } else {
                    // Without an admin user, the import stops with PluginsException at the first
                    // set whose user is missing.
                    Optional<User> admin = getUser(allUsersInBase, "admin");
                    if (!admin.isPresent()) {
                        throw new PluginsException("User admin not exist");
                    }

                    // For set "Daily" of missing user "jdoe", the set is created for admin as
                    // "Daily-jdoe". If that name already exists for admin, the set is skipped
                    // without a log entry.
                    String newSetName = set.getName() + "-" + set.getUserName();
                    if (checkSetExistsInBase(newSetName, admin.get().getUserName(), setsInBase)) {
                        continue;
                    }
                    newSet = favouritesService.createFavouritesSet(admin.get().getUserName(), newSetName, set.getDescription());
                }
                if (CollectionUtils.isNotEmpty(set.getElements().getOnlySelectedElements())) {
                    for (ConfigurationDtoElement element : set.getElements().getOnlySelectedElements()) {
                        FavouriteElement newElement = configurationDtoElementConverter.convertToEntity(
                                element, viewsInBase, dashboardsInBase, reportsInBase, docClassesInBase, linksInBase);
                        // Each element is linked both ways, to the set and into its element
                        // collection, before the single update call below.
                        newElement.setSet(newSet);
                        newSet.getElements().add(newElement);
                    }
                }
                // Runs even when no elements were selected, so an empty set is still saved and
                // audited.
                favouritesService.updateFavourites(newSet);
                log.trace("[CONFIG TRANSFER] Favourites set {} added", newSet.getName());
                importAudit.addElement("SETS", newSet.getName());
            }
        }
    }

    private boolean checkSetExistsInBase(String setName, String userName, List<FavouritesSet> setsInBase) {
        // Set names and user names are compared exactly, case included.
        return setsInBase.stream().anyMatch(set -> set.getName().equals(setName) && set.getUser().getUserName().equals(userName));
    }

    private Optional<User> getUser(List<User> allUsers, String userName) {
        Optional<User> user = Optional.empty();
        // A blank name short-circuits to empty; otherwise the first user whose name matches
        // exactly is returned.
        if (StringUtils.isNotBlank(userName)) {
            user = allUsers.stream().filter(u -> u.getUserName().equals(userName)).findFirst();
        }
        return user;
    }

}
