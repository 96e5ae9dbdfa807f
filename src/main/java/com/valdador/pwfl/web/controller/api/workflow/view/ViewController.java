/*
 * Spring MVC endpoints under "view" list saved search views as ViewDto objects, answer two
 * permission checks, and export filtered views to a downloadable file. Listing goes through
 * getViews. It loads the current user's rows of one type, or every row, from DBManagement,
 * converts each with toDto and sorts them by translated name with the shared collator. The three
 * export endpoints reuse that list, narrow it with filterViews by a lowercased query, and hand it
 * to exportViews, which sorts by the requested column and streams three columns through
 * ExportService. getViewsForUser instead starts from CoreTools' available views and drops those
 * whose process definition or process type the user has no view right for, using one connection
 * for all checks.
 */
package com.valdador.pwfl.web.controller.api.workflow.view;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.DBManagement;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.i18n.I18NCustom;
import com.talrarex.util.Authorization;
import com.talrarex.util.CoreTools;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.export.model.ExportColumn;
import com.valdador.pwfl.export.model.ExportColumnBuilder;
import com.valdador.pwfl.export.model.ExportModel;
import com.valdador.pwfl.export.service.ExportService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.util.CollatorInstance;
import com.valdador.pwfl.web.dto.view.ViewDto;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("view")
public class ViewController {

    private static final Logger log = LoggerFactory.getLogger(ViewController.class);

    @Autowired
    private ExportService exportService;

    @Autowired
    private UserService userService;

    @ResponseBody
    @RequestMapping("shouldseeallviews")
    public Boolean getShouldSeeAllViews() {
        // Stays false when the right check throws, so a database failure answers as if the user
        // may not see all views.
        boolean showAllViews = false;
        try {
            String userName = UserContext.current().getUser().getUserName();
            // Only a result of exactly 0 counts as granted; any other value leaves the flag false.
            int authResult = com.talrarex.util.Authorization.checkRight("System", userName, false, false);
            if (authResult == 0) {
                showAllViews = true;
            }
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
        }
        return showAllViews;
    }

    @ResponseBody
    @RequestMapping("cansavegroupacceptation")
    public Boolean getCanSaveGroupAcceptation() {
        // Uses the same convention, where 0 means granted, through a differently named method;
        // nothing is caught here, so failures propagate.
        int right = com.talrarex.util.Authorization.CheckRight(
                "System.Workflow.Processes",
                UserContext.current().getUser().getUserName(),
                false
        );
        return right == 0;
    }

    @ResponseBody
    @RequestMapping("{viewId}")
    public ViewDto getView(@PathVariable String viewId, HttpServletRequest request) {
        // The id from the path is passed through unchanged; toDto calls methods on the returned
        // row without a null check.
        UserSearchViewTable viewTable = new DBManagement().getUserSearchView(viewId);
        return toDto(new I18NCustom(request), viewTable);
    }

    @ResponseBody
    @RequestMapping("private")
    public List<ViewDto> getPrivateViews(HttpServletRequest request) {
        return getViews(request, ViewFetchType.PRIVATE);
    }

    @RequestMapping("private/export/{extension}")
    public void exportPrivateViews(HttpServletResponse response,
                                   HttpServletRequest request,
                                   @RequestParam(value = "query", required = false, defaultValue = "") String rawQuery,
                                   @RequestParam(required = false, defaultValue = "translatedName") String sortBy,
                                   @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection,
                                   @PathVariable String extension) throws IOException {
        // Trimming and lowercasing here pairs with filterViews, which lowercases each field, so
        // matching ignores case; an empty query keeps every view because contains("") is true.
        String query = rawQuery.trim().toLowerCase();
        List<ViewDto> views = filterViews(getViews(request, ViewFetchType.PRIVATE), query);
        exportViews(views, sortBy, sortDirection, response, extension);
    }

    @ResponseBody
    @RequestMapping("public")
    public List<ViewDto> getPublicViews(HttpServletRequest request) {
        return getViews(request, ViewFetchType.PUBLIC);
    }

    @RequestMapping("public/export/{extension}")
    public void exportPublicViews(HttpServletResponse response,
                                  HttpServletRequest request,
                                  @RequestParam(value = "query", required = false, defaultValue = "") String rawQuery,
                                  @RequestParam(required = false, defaultValue = "translatedName") String sortBy,
                                  @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection,
                                  @PathVariable String extension) throws IOException {
        String query = rawQuery.trim().toLowerCase();
        List<ViewDto> views = filterViews(getViews(request, ViewFetchType.PUBLIC), query);
        exportViews(views, sortBy, sortDirection, response, extension);
    }

    @ResponseBody
    @RequestMapping("foruser")
    public List<ViewDto> getViewsForUser(HttpServletRequest request) {
        // Passes the logged-in user's name; the private overload does the per-process filtering.
        return getViewsForUser(request, UserContext.current().getUser().getUserName());
    }

    @ResponseBody
    @RequestMapping("all")
    public List<?> getAllViews(HttpServletRequest request) {
        return getViews(request, ViewFetchType.ALL);
    }

    @RequestMapping("all/export/{extension}")
    public void exportAllViews(HttpServletResponse response,
                               HttpServletRequest request,
                               @RequestParam(value = "query", required = false, defaultValue = "") String rawQuery,
                               @RequestParam(required = false, defaultValue = "translatedName") String sortBy,
                               @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection,
                               @PathVariable String extension) throws IOException {
        String query = rawQuery.trim().toLowerCase();
        List<ViewDto> views = filterViews(getViews(request, ViewFetchType.ALL), query);
        exportViews(views, sortBy, sortDirection, response, extension);
    }

    /**
     * Keeps a view when the query is a substring of its translated name, translated description or
     * owner username. All three getters are lowercased without a null check, so each view is
     * expected to have all three set.
     */
    private List<ViewDto> filterViews(List<ViewDto> views, String query) {
        return views.stream()
                .filter(view ->
                        view.getTranslatedName().toLowerCase().contains(query)
                                || view.getTranslatedDescription().toLowerCase().contains(query)
                                || view.getOwnerUsername().toLowerCase().contains(query)
                ).collect(Collectors.toList());
    }

    private void exportViews(List<ViewDto> views,
                             String sortBy,
                             SortDirection sortDirection,
                             HttpServletResponse response,
                             String extension) throws IOException {
        // Sorting comes first because every column below reads the same sortedViews list, which
        // keeps the rows aligned across columns.
        List<ViewDto> sortedViews = views.stream()
                .sorted(comparatorFor(sortBy, sortDirection))
                .collect(Collectors.toList());
        // Column headers are message keys resolved through MessageHelper; their order here is the
        // column order in the export.
        List<ExportColumn> columns = Arrays.asList(
                ExportColumnBuilder.create()
                        .name(MessageHelper.getMessage("Nazwa"))
                        .data(sortedViews).by(ViewDto::getTranslatedName)
                        .build(),
                ExportColumnBuilder.create()
                        .name(MessageHelper.getMessage("Opis"))
                        .data(sortedViews).by(ViewDto::getTranslatedDescription)
                        .build(),
                ExportColumnBuilder.create()
                        .name(MessageHelper.getMessage("Wlasciciel"))
                        .data(sortedViews).by(ViewDto::getOwnerUsername)
                        .build()
        );
        ExportModel model = ExportModel.builder()
                .title(MessageHelper.getMessage("Widoki"))
                .columns(columns)
                .build();
        // Uppercasing lets the path segment match an ExportExtension constant regardless of case;
        // an unknown value makes valueOf throw IllegalArgumentException before any header is set.
        ExportExtension ext = ExportExtension.valueOf(extension.toUpperCase());
        response.setContentType("application/octet-stream");
        // The download is always named export followed by the extension's own suffix.
        response.setHeader("Content-Disposition", String.format("attachment; filename=\"export.%s\"", ext.getExtension()));
        exportService.export(model, ext, response.getOutputStream());
    }

    /**
     * Only the three listed field names are accepted, each compared with the shared collator; any
     * other sortBy throws IllegalArgumentException, so the export fails instead of coming out
     * unsorted.
     */
    private Comparator<ViewDto> comparatorFor(String sortBy, SortDirection sortDirection) {
        Collator collator = CollatorInstance.get();
        Comparator<ViewDto> comparator;
        switch (sortBy) {
            case "translatedName":
                comparator = Comparator.comparing(ViewDto::getTranslatedName, collator);
                break;
            case "translatedDescription":
                comparator = Comparator.comparing(ViewDto::getTranslatedDescription, collator);
                break;
            case "ownerUsername":
                comparator = Comparator.comparing(ViewDto::getOwnerUsername, collator);
                break;
            default:
                throw new IllegalArgumentException();
        }
        // Only DESC reverses the order; any other direction keeps ascending order.
        if (sortDirection == SortDirection.DESC)
            comparator = comparator.reversed();
        return comparator;
    }

    @SneakyThrows
    private List<ViewDto> getViewsForUser(HttpServletRequest request, String username) {
        DBManagement dbm = new DBManagement();
        Connection connection = null;
        I18NCustom i18NCustom = new I18NCustom(request);
        // The list from CoreTools is filtered in place and then converted.
        ArrayList<UserSearchViewTable> views = CoreTools.getAvailableViewsForUser(username);
        try {
            connection = DBUtils.connectToDB();
            // Iterating backwards means remove(i) only shifts elements that have already been
            // visited.
            for (int i = views.size() - 1; i >= 0; i--) {
                String viewId = views.get(i).getId().toString();

                // The variable row is dereferenced directly, so each view is expected to have one;
                // an empty value counts as allowed in hasRight.
                AdvanceSearchVariableTable processDefVariable = dbm.getAdvanceSearchVariableByNameAndViewId("procDefId", viewId);
                String processDefId = processDefVariable.getValue();

                // The process type is checked only after the process definition passes, so a view
                // is kept only when both checks allow it.
                if (!hasRight(processDefId, username, connection)) {
                    views.remove(i);
                } else {
                    AdvanceSearchVariableTable processTypeVariable = dbm.getAdvanceSearchVariableByNameAndViewId("processType", viewId);
                    String processType = processTypeVariable.getValue();

                    if (!hasRight(processType, username, connection)) {
                        views.remove(i);
                    }
                }
            }
        } finally {
            // Runs in finally, so the connection is released even when a lookup or check throws.
            DBUtils.closeConnection(connection);
        }
        // Conversion comes after filtering, so owner lookups in toDto run only for the views that
        // were kept.
        return views.stream().map(view -> toDto(i18NCustom, view)).collect(Collectors.toList());
    }

    private List<ViewDto> getViews(HttpServletRequest request, ViewFetchType type) {
        String currentUsername = UserContext.current().getUser().getUserName();
        DBManagement dbManagement = new DBManagement(request);
        I18NCustom customI18n = new I18NCustom(request);
        List<UserSearchViewTable> views;
        if (type == ViewFetchType.ALL) {
            views = dbManagement.GetAllUserSearchViews();
        } else {
            views = dbManagement.GetAllUserSearchViewsForUserWithType(currentUsername, type.name().toLowerCase());
        }
        // A null result from DBManagement becomes an empty list, so these endpoints return an
        // empty array rather than null.
        views = views != null ? views : new LinkedList<>();
        // The shared collator orders names by locale rules; exports sort again by their chosen
        // column.
        return views.stream()
                .map(view -> toDto(customI18n, view))
                .sorted(Comparator.comparing(ViewDto::getTranslatedName, CollatorInstance.get()))
                .collect(Collectors.toList());
    }

    /**
     * Raw name and description are copied alongside their translations from the request's
     * I18NCustom, while the access level is translated through MessageHelper instead. Icon name
     * and color are reduced to their codes, or null when unset, and the owner's full name costs
     * one UserService lookup per view.
     */
    private ViewDto toDto(I18NCustom customI18n, UserSearchViewTable view) {
        return ViewDto.builder()
                .id(view.getId())
                .name(view.getViewName())
                .translatedName(customI18n.getStringSilent(view.getViewName()))
                .accessLevel(view.getAccessLevel())
                .translatedAccessLevel(MessageHelper.getMessage(view.getAccessLevelName()))
                .description(view.getViewDescr())
                .translatedDescription(customI18n.getStringSilent(view.getViewDescr()))
                .ownerUsername(view.getUserName())
                .ownerFullName(getOwnerFullName(view.getUserName()))
                .iconName(Objects.nonNull(view.getIconName()) ? view.getIconName().getCode() : null)
                .iconColor(Objects.nonNull(view.getIconColor()) ? view.getIconColor().getCode() : null)
                .build();
    }

    /**
     * A null or empty id grants access, so views without the variable are never removed. Otherwise
     * the id is appended to the right name, for example id "abc" checks
     * "System.Workflow.Processes.view.abc". Both process definition ids and process types go
     * through here.
     */
    private boolean hasRight(String processDefId, String username, Connection connection) throws SQLException {
        if (!StringUtils.isEmpty(processDefId)) {
            return Authorization.checkRight(connection, "System.Workflow.Processes.view." + processDefId, username, false, false) == 0;
        }
        return true;
    }

    private String getOwnerFullName(String ownerUsername) {
        // A null or empty owner yields null without querying UserService, as does an owner that
        // lookup cannot find.
        if (StringUtils.isEmpty(ownerUsername)) {
            return null;
        }
        User owner = userService.getUser(ownerUsername);
        if (Objects.isNull(owner)) {
            return null;
        }
        return owner.getFullName();
    }

    /**
     * Chooses the query in getViews: ALL reads every view, while the other two pass their
     * lowercased name, "private" or "public", as the view type.
     */
    private enum ViewFetchType {
        PRIVATE, PUBLIC, ALL,
    }
}
