/*
 * Exports user settings, turning default-view ids into names by searching the lists of classes,
 * links and views passed in. Each setting is converted on its own into an optional DTO, and the
 * list method keeps only the present ones. Settings other than defaultView, and defaultView values
 * with none of the three prefixes, pass through unchanged.
 */
package com.valdador.pwfl.configuration.user;

import com.talrarex.database.UserSearchViewTable;
import com.valdador.pwfl.administration.user.UserData;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoUserSetting;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * A user's settings in their transfer form. The default view names its document class, link or
 * view by name ("docclass_Invoices"), where the system keeps its id ("docclass_5"); the importer
 * turns the name back into the id in the other system. A default view whose target is gone is left
 * out.
 */
class ConfigurationDtoUserSettingConverter {

    public static List<ConfigurationDtoUserSetting> convertToDto(List<UserData> settings, List<DocumentClass> docClasses, List<Link> links,
                                                                 List<UserSearchViewTable> views) {
        // Optional::stream drops the empty results and keeps the order of the input settings.
        return settings.stream().map(setting -> convertToDto(setting, docClasses, links, views))
                .flatMap(Optional::stream).collect(Collectors.toList());
    }

    private static Optional<ConfigurationDtoUserSetting> convertToDto(UserData setting, List<DocumentClass> docClasses, List<Link> links,
                                                                     List<UserSearchViewTable> views) {
        String value = setting.getFieldValue();
        // A null value skips the rewrite and is exported as null under its field name.
        if ("defaultView".equals(setting.getFieldName()) && value != null) {
            if (value.startsWith("docclass_")) {
                // The id is compared as text. For "docclass_5" the suffix "5" is matched against
                // String.valueOf of each class id, so a non-numeric suffix finds nothing and the
                // setting is dropped.
                String id = value.substring("docclass_".length());
                Optional<String> name = docClasses.stream().filter(dc -> String.valueOf(dc.getId()).equals(id)).map(DocumentClass::getName).findFirst();
                if (name.isEmpty()) {
                    return Optional.empty();
                }
                value = "docclass_" + name.get();
            } else if (value.startsWith("link_")) {
                String id = value.substring("link_".length());
                Optional<String> name = links.stream().filter(l -> String.valueOf(l.getId()).equals(id)).map(Link::getName).findFirst();
                if (name.isEmpty()) {
                    return Optional.empty();
                }
                value = "link_" + name.get();
            } else if (value.startsWith("myview_")) {
                // Views are searched by id alone, whoever owns them and whatever their access
                // level.
                String id = value.substring("myview_".length());
                Optional<String> name = views.stream().filter(v -> String.valueOf(v.getId()).equals(id)).map(UserSearchViewTable::getViewName).findFirst();
                if (name.isEmpty()) {
                    return Optional.empty();
                }
                value = "myview_" + name.get();
            }
        }
        ConfigurationDtoUserSetting dto = new ConfigurationDtoUserSetting();
        // The display value is the field name, not the value, so settings are shown by name.
        dto.getMetadata().setDisplayValue(setting.getFieldName());
        dto.setFieldName(setting.getFieldName());
        dto.setFieldValue(value);
        return Optional.of(dto);
    }
}
