package com.valdador.pwfl.dashboard.internal.support;

import static com.valdador.pwfl.configuration.plugins.mapper.PluginConfigurationPropertiesMap.PROPERTY_VALUE_SEPARATOR;

import com.talrarex.database.UserSearchViewTable;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.dashboard.internal.UserDashboard;
import com.valdador.pwfl.report.ReportsTableWrapper;

import lombok.Value;

import org.springframework.stereotype.Component;

/**
 * The value that names an object of a gadget's or favourite's parameter in another system, where
 * its id differs: a view, report or dashboard by its name and owner ("name::owner"), a document
 * class or link by its name.
 */
@Component
public class ParameterGadgetMapper {

    /** An object's id here and the value that names it elsewhere. */
    @Value
    public static class MappedParameter {
        String oldValue;
        String newUniqueValue;
    }

    public MappedParameter getMappedUserSearchView(UserSearchViewTable view) {
        return new MappedParameter(String.valueOf(view.getId()), view.getViewName() + PROPERTY_VALUE_SEPARATOR + view.getUserName());
    }

    public MappedParameter getMappedReport(ReportsTableWrapper report) {
        return new MappedParameter(String.valueOf(report.getId()), report.getName() + PROPERTY_VALUE_SEPARATOR + report.getUserName());
    }

    public MappedParameter getMappedDashboards(UserDashboard dashboard) {
        return new MappedParameter(String.valueOf(dashboard.getId()), dashboard.getName() + PROPERTY_VALUE_SEPARATOR + dashboard.getOwner().getUserName());
    }

    public MappedParameter getMappedDocClasses(DocumentClass documentClass) {
        return new MappedParameter(String.valueOf(documentClass.getId()), documentClass.getName());
    }

    public MappedParameter getMappedLinks(Link link) {
        return new MappedParameter(String.valueOf(link.getId()), link.getName());
    }
}
