/*
 * Builds the exportable list of favourites sets. exportConfig loads every favourites set and,
 * once, the complete lists of views, dashboards, reports, document classes and links. It then
 * hands each set, together with those lists, to ConfigurationDtoSetConverter. The resulting DTOs
 * are sorted case-insensitively by their metadata display value. ConfigurationImporterFavourites
 * also calls the public getAll loaders to obtain the same lookup lists for import.
 */
package com.valdador.pwfl.favourites.configurationTransfer;

import com.talrarex.database.UserSearchViewTable;
import com.valdador.plugin.dashboard.DashboardService;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.configuration.dto.favourites.ConfigurationDtoSet;
import com.valdador.pwfl.dashboard.internal.UserDashboard;
import com.valdador.pwfl.favourites.FavouritesService;
import com.valdador.pwfl.favourites.FavouritesSet;
import com.valdador.pwfl.report.ReportService;
import com.valdador.pwfl.report.ReportsTableWrapper;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.hibernate.criterion.DetachedCriteria;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfigurationExporterFavourites {

    private static final Logger log = LoggerFactory.getLogger(ConfigurationExporterFavourites.class);

    @Autowired
    private FavouritesService favouritesService;

    @Autowired
    private ReportService reportService;

    @Autowired
    private DashboardService dashboardService;

    @Autowired
    private DocumentClassService documentClassService;

    @Autowired
    private LinkService linkService;

    @Autowired
    private ConfigurationDtoSetConverter configurationDtoSetConverter;

    public List<ConfigurationDtoSet> exportConfig() {
        return getAllSets();
    }

    private List<ConfigurationDtoSet> getAllSets() {
        List<ConfigurationDtoSet> sets = new LinkedList<>();
        List<FavouritesSet> setsInBase = favouritesService.getAll();
        // Loaded once before the loop, so every set conversion searches the same in-memory lists.
        List<UserSearchViewTable> viewsInBase = getAllViews();
        List<UserDashboard> dashboardsInBase = getAllDashboards();
        List<ReportsTableWrapper> reportsInBase = getAllReports();
        List<DocumentClass> docClassesInBase = getAllDocClasses();
        List<Link> linksInBase = getAllLinks();

        for (FavouritesSet set : setsInBase) {
            sets.add(configurationDtoSetConverter.convertToDto(set, viewsInBase, dashboardsInBase, reportsInBase, docClassesInBase, linksInBase));
        }

        log.trace("[CONFIG TRANSFER] Favourites sets {} loaded", sets.stream().map(ConfigurationDtoSet::getName).collect(Collectors.toList()));

        // Sorting happens after the trace log, so the logged names are in load order. The returned
        // list is ordered by display value ignoring case, e.g. "alpha" before "Beta".
        return sets.stream()
                .sorted(Comparator.comparing(v -> v.getMetadata().getDisplayValue(), String.CASE_INSENSITIVE_ORDER))
                .collect(Collectors.toList());
    }

    public List<UserSearchViewTable> getAllViews() {
        // Reads every UserSearchViewTable row with an unrestricted Hibernate criteria query, run
        // inside a transaction opened by TransactionWrapper.
        return TransactionWrapper.get().doInHibernateTransaction(session -> {
            DetachedCriteria dc = DetachedCriteria.forClass(UserSearchViewTable.class);
            return dc.getExecutableCriteria(session).list();
        });
    }

    public List<ReportsTableWrapper> getAllReports() {
        return reportService.getAll();
    }

    public List<UserDashboard> getAllDashboards() {
        return dashboardService.getAll();
    }

    public List<DocumentClass> getAllDocClasses() {
        return documentClassService.getAll();
    }

    public List<Link> getAllLinks() {
        return linkService.getAll();
    }


}
