/*
 * Translates favourite elements between their database form and the transfer DTO used to export
 * and import favourites configuration. Both directions receive full lists of views, dashboards,
 * reports, document classes and links from the caller and search them in memory, so no element
 * triggers its own query. On export, a parameter that holds the id of a referenced object is
 * replaced by the value ParameterGadgetMapper returns for that object. On import, the parameter is
 * parsed according to the element type and resolved back to the id of a matching object in the
 * current base. When nothing matches, in either direction, the parameter passes through unchanged.
 */
package com.valdador.pwfl.favourites.configurationTransfer;

import com.talrarex.database.UserSearchViewTable;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.configuration.dto.favourites.ConfigurationDtoElement;
import com.valdador.pwfl.configuration.plugins.mapper.PluginConfigurationPropertiesMap;
import com.valdador.pwfl.dashboard.internal.UserDashboard;
import com.valdador.pwfl.dashboard.internal.support.ParameterGadgetMapper;
import com.valdador.pwfl.favourites.FavouriteElement;
import com.valdador.pwfl.favourites.support.model.DisplayNameMode;
import com.valdador.pwfl.report.ReportsTableWrapper;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfigurationDtoElementConverter {

    private static final Logger log = LoggerFactory.getLogger(ConfigurationDtoElementConverter.class);

    /**
     * Type codes compared against the element type. Only the view code is public, and
     * ConfigurationImportValidatorFavourites repeats the same "myview" literal, so the two must
     * change together.
     */
    public static final String SET_ELEMENT_TYPE_VIEW = "myview";
    private static final String SET_ELEMENT_TYPE_REPORT = "report";
    private static final String SET_ELEMENT_TYPE_DASHBOARD = "dashboard";
    private static final String SET_ELEMENT_TYPE_DOCCLASS = "docclass";
    private static final String SET_ELEMENT_TYPE_LINK = "document_set";

    /**
     * Produces the exported value for each referenced object. encodeParameter calls it only after
     * a matching object has been found in the supplied lists.
     */
    @Autowired
    public ParameterGadgetMapper parameterGadgetMapper;

    /**
     * Converts each element independently. The result order follows the iteration order of the
     * given Set, which the Set interface does not fix.
     */
    public List<ConfigurationDtoElement> convertToDto(Set<FavouriteElement> elements
        , List<UserSearchViewTable> viewsInBase
        , List<UserDashboard> dashboardsInBase
        , List<ReportsTableWrapper> reportsInBase
        , List<DocumentClass> documentClassesInBase
        , List<Link> linksInBase) {

        return elements.stream()
            .map(el -> convertToDto(el, viewsInBase, dashboardsInBase, reportsInBase, documentClassesInBase, linksInBase))
            .collect(Collectors.toList());
    }

    public ConfigurationDtoElement convertToDto(FavouriteElement element
        , List<UserSearchViewTable> viewsInBase
        , List<UserDashboard> dashboardsInBase
        , List<ReportsTableWrapper> reportsInBase
        , List<DocumentClass> documentClassesInBase
        , List<Link> linksInBase) {

        // The element name is passed as both of the first two constructor arguments. The
        // display-name mode is stored in its getValue() form.
        return new ConfigurationDtoElement(
            element.getName(),
            element.getName(),
            element.getType(),
            encodeParameter(element, viewsInBase, dashboardsInBase, reportsInBase, documentClassesInBase, linksInBase),
            element.isCounted(),
            element.getDisplayNameMode().getValue(),
            element.getPosition(),
            element.isNewWindow()
        );
    }

    public FavouriteElement convertToEntity(ConfigurationDtoElement dto
        , List<UserSearchViewTable> viewsInBase
        , List<UserDashboard> dashboardsInBase
        , List<ReportsTableWrapper> reportsInBase
        , List<DocumentClass> documentClassesInBase
        , List<Link> linksInBase) {

        // Builds a new entity that has no owning set yet; ConfigurationImporterFavourites attaches
        // the set after this method returns.
        FavouriteElement element = new FavouriteElement();
        element.setName(dto.getName());
        element.setCounted(dto.getCounted());
        element.setDisplayNameMode(DisplayNameMode.valueOf(dto.getDisplayNameMode()));
        element.setPosition(dto.getPosition());
        element.setType(dto.getType());
        // The parameter depends only on the DTO's own type and parameter, not on the entity fields
        // set above.
        element.setParameter(decodeParameter(dto, viewsInBase, dashboardsInBase, reportsInBase, documentClassesInBase, linksInBase));
        element.setNewWindow(dto.isNewWindow());

        return element;
    }

    /**
     * Finds the referenced object by comparing the toString() of its id with the stored parameter,
     * then returns the mapper's new unique value for it. A missing object is logged, and the
     * method falls through to return the raw parameter. Any type outside the five known codes also
     * falls through.
     */
    private String encodeParameter(FavouriteElement element
        , List<UserSearchViewTable> viewsInBase
        , List<UserDashboard> dashboardsInBase
        , List<ReportsTableWrapper> reportsInBase
        , List<DocumentClass> documentClassesInBase
        , List<Link> linksInBase) {

        if (SET_ELEMENT_TYPE_VIEW.equals(element.getType())) {
            Optional<UserSearchViewTable> view = viewsInBase.stream()
                .filter(v -> v.getId().toString().equals(element.getParameter()))
                .findFirst();
            if (view.isPresent()) {
                return parameterGadgetMapper.getMappedUserSearchView(view.get()).getNewUniqueValue();
            } else {
                log.warn("View [" + element.getParameter() + "] assigned to set [" + element.getSet().getName() + "] does not exist. Gadget skipped");
            }
        } else if (SET_ELEMENT_TYPE_REPORT.equals(element.getType())) {
            Optional<ReportsTableWrapper> report = reportsInBase.stream()
                .filter(v -> v.getId().toString().equals(element.getParameter()))
                .findFirst();
            if (report.isPresent()) {

                return parameterGadgetMapper.getMappedReport(report.get()).getNewUniqueValue();
            } else {
                log.warn("Report [" + element.getParameter() + "] assigned to set [" + element.getSet().getName() + "] does not exist. Gadget skipped");
            }
        } else if (SET_ELEMENT_TYPE_DASHBOARD.equals(element.getType())) {
            // Dashboard parameters may carry extra values after the first semicolon, and only the
            // part before it is the id. For "15;a;b" the id is "15" and otherParametersValues
            // keeps ";a;b", separator included, so it can be appended verbatim to the mapped
            // value.
            String dashboardId = element.getParameter();
            String otherParametersValues = "";
            if (dashboardId.contains(";")) {
                int firstSeparatorIndex = element.getParameter().indexOf(";");
                dashboardId = element.getParameter().substring(0, firstSeparatorIndex);
                otherParametersValues = element.getParameter().substring(firstSeparatorIndex);
            }
            String finalDashboardId = dashboardId;
            Optional<UserDashboard> dashboard = dashboardsInBase.stream()
                .filter(v -> v.getId().toString().equals(finalDashboardId))
                .findFirst();
            if (dashboard.isPresent()) {
                // With the example above, the result is the mapped dashboard value followed by
                // ";a;b".
                return parameterGadgetMapper.getMappedDashboards(dashboard.get()).getNewUniqueValue() + otherParametersValues;
            } else {
                log.warn("Dashboard [" + dashboardId + "] assigned to set [" + element.getSet().getName() + "] does not exist. Gadget skipped");
            }
        } else if (SET_ELEMENT_TYPE_DOCCLASS.equals(element.getType())) {
            Optional<DocumentClass> documentClass = documentClassesInBase.stream()
                .filter(v -> v.getId().toString().equals(element.getParameter()))
                .findFirst();
            if (documentClass.isPresent()) {

                return parameterGadgetMapper.getMappedDocClasses(documentClass.get()).getNewUniqueValue();
            } else {
                log.warn("Document class [" + element.getParameter() + "] assigned to set [" + element.getSet().getName() + "] does not exist. Gadget skipped");
            }
        } else if (SET_ELEMENT_TYPE_LINK.equals(element.getType())) {
            Optional<Link> link = linksInBase.stream()
                .filter(v -> v.getId().toString().equals(element.getParameter()))
                .findFirst();
            if (link.isPresent()) {

                return parameterGadgetMapper.getMappedLinks(link.get()).getNewUniqueValue();
            } else {
                log.warn("Link [" + element.getParameter() + "] assigned to set [" + element.getSet().getName() + "] does not exist. Gadget skipped");
            }
        }
        return element.getParameter();
    }

    /**
     * View, report and dashboard parameters are expected as a name and a user name joined by
     * PluginConfigurationPropertiesMap.PROPERTY_VALUE_SEPARATOR. Document class and link
     * parameters are a bare name. The id of the first match in the base is returned as a string.
     * If nothing matches, or the name/user part does not split into exactly two pieces, the
     * original parameter is returned.
     */
    private String decodeParameter(ConfigurationDtoElement element
        , List<UserSearchViewTable> viewsInBase
        , List<UserDashboard> dashboardsInBase
        , List<ReportsTableWrapper> reportsInBase
        , List<DocumentClass> documentClassesInBase
        , List<Link> linksInBase) {

        if (SET_ELEMENT_TYPE_VIEW.equals(element.getType())) {
            String[] parts = element.getParameter().split(PluginConfigurationPropertiesMap.PROPERTY_VALUE_SEPARATOR);
            if (parts.length == 2) {
                String viewName = parts[0];
                String userName = parts[1];
                Optional<UserSearchViewTable> view = findView(viewsInBase, userName, viewName);
                if (view.isPresent()) {
                    return view.get().getId().toString();
                } else {
                    // Fallback for an owner that has no matching object: look for an object owned
                    // by "admin" and named "<name>-<user>". This mirrors the naming the favourites
                    // importer gives sets of missing users. For view "Sales" of "jdoe", the second
                    // lookup is view "Sales-jdoe" of "admin".
                    String newViewName = viewName + "-" + userName;
                    view = findView(viewsInBase, "admin", newViewName);
                    if (view.isPresent()) {
                        return view.get().getId().toString();
                    }
                }
            }
        } else if (SET_ELEMENT_TYPE_REPORT.equals(element.getType())) {
            String[] parts = element.getParameter().split(PluginConfigurationPropertiesMap.PROPERTY_VALUE_SEPARATOR);
            if (parts.length == 2) {
                String reportName = parts[0];
                String userName = parts[1];
                Optional<ReportsTableWrapper> report = findReport(reportsInBase, userName, reportName);
                if (report.isPresent()) {
                    return report.get().getId().toString();
                } else {
                    String newReportName = reportName + "-" + userName;
                    report = findReport(reportsInBase, "admin", newReportName);
                    if (report.isPresent()) {
                        return report.get().getId().toString();
                    }
                }
            }
        } else if (SET_ELEMENT_TYPE_DASHBOARD.equals(element.getType())) {
            String value = element.getParameter();
            String otherParametersValues = "";

            // split on semicolons that are not preceded by '&'
            String[] dashboardValueParametersSplit = value.split("(?<!&);");
            // For "Board{sep}jdoe;a&;b;c" (with {sep} the property separator), the split gives
            // "Board{sep}jdoe", "a&;b" and "c". value becomes the name part and
            // otherParametersValues becomes ";a&;b;c". String.split drops trailing empty pieces,
            // so a lone trailing semicolon is not carried over.
            if (dashboardValueParametersSplit.length > 1) {
                value = dashboardValueParametersSplit[0];
                otherParametersValues = ";" + String.join(";", Arrays.copyOfRange(dashboardValueParametersSplit, 1, dashboardValueParametersSplit.length));
            }
            String[] parts = value.split(PluginConfigurationPropertiesMap.PROPERTY_VALUE_SEPARATOR);
            if (parts.length == 2) {
                String dashboardName = parts[0];
                String userName = parts[1];
                Optional<UserDashboard> dashboard = findDashboard(dashboardsInBase, userName, dashboardName);
                if (dashboard.isPresent()) {
                    return dashboard.get().getId().toString() + otherParametersValues;
                } else {
                    String newDashboardName = dashboardName + "-" + userName;
                    dashboard = findDashboard(dashboardsInBase, "admin", newDashboardName);
                    if (dashboard.isPresent()) {
                        return dashboard.get().getId().toString() + otherParametersValues;
                    }
                }
            }
        } else if (SET_ELEMENT_TYPE_DOCCLASS.equals(element.getType())) {
            // Document classes and links are matched by name alone, with no owner involved.
            Optional<DocumentClass> documentClass = findDocClass(documentClassesInBase, element.getParameter());
            if (documentClass.isPresent()) {
                return documentClass.get().getId().toString();
            }
        } else if (SET_ELEMENT_TYPE_LINK.equals(element.getType())) {
            Optional<Link> link = findLink(linksInBase, element.getParameter());
            if (link.isPresent()) {
                return link.get().getId().toString();
            }
        }
        return element.getParameter();
    }

    /**
     * Returns the first view whose owner name and view name both equal the given values. The
     * argument order is user, then name, which is the reverse of the caller's parts array.
     */
    private Optional<UserSearchViewTable> findView(List<UserSearchViewTable> viewsInBase,
                                                   String userName,
                                                   String viewName) {
        return viewsInBase.stream()
            .filter(v -> userName.equals(v.getUserName()) && viewName.equals(v.getViewName()))
            .findFirst();
    }


    /**
     * Same matching rule as findView, except the owner name is read through the dashboard's owner
     * object.
     */
    private Optional<UserDashboard> findDashboard(List<UserDashboard> dashboardsInBase,
                                                  String userName,
                                                  String dashboardName) {
        return dashboardsInBase.stream()
            .filter(v -> userName.equals(v.getOwner().getUserName()) && dashboardName.equals(v.getName()))
            .findFirst();
    }

    private Optional<ReportsTableWrapper> findReport(List<ReportsTableWrapper> reportsInBase,
                                                     String userName,
                                                     String reportName) {
        return reportsInBase.stream()
            .filter(v -> userName.equals(v.getUserName()) && reportName.equals(v.getName()))
            .findFirst();
    }

    private Optional<DocumentClass> findDocClass(List<DocumentClass> documentClassesInBase,
                                                 String docClassName) {
        return documentClassesInBase.stream()
            .filter(v -> docClassName.equals(v.getName()))
            .findFirst();
    }

    private Optional<Link> findLink(List<Link> linksInBase,
                                    String linkName) {
        return linksInBase.stream()
            .filter(v -> linkName.equals(v.getName()))
            .findFirst();
    }
}
