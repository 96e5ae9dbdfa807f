package com.valdador.pwfl.configuration.audit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects the elements that a configuration import wrote, by kind, for the audit entry of that
 * import: each kind becomes one parameter that lists the names of its elements.
 */
public class ConfigurationTransferAudit {

    public enum ElementType {
        USERS,
        GROUPS,
        DOMAINS,
        POSITIONS,
        ORG_UNITS,
        DEVICES,
        DIRECTORIES,
        DOC_CLASSES,
        LINKS,
        PROCESSES_DOCUMENT_VIEWS,
        PROCESSES_NOTIFICATIONS,
        PROCESSES_TEMPLATES,
        PROCESSES_SETTINGS,
        PROCESSES_REPLACEMENTS,
        PROCESSES_RIGHTS,
        SUBSTITUTIONS,
        VIEWS_PUBLIC,
        VIEWS_PRIVATE,
        USER_CALENDARS,
        EXTERNAL_CALENDARS,
        PROCESS_CALENDARS,
        VIEW_CALENDARS,
        CALENDAR_RESOURCES,
        CALENDAR_RESOURCE_GROUPS,
        CALENDAR_SETS,
        SCHEDULED_TASKS,
        PASSWORD_POLICIES,
        PASSWORD_GLOBAL_POLICY,
        ASSIGNED_PASSWORD_PROFILES,
        DASHBOARDS,
        TRANSLATIONS
    }

    private final Map<String, List<String>> elements = new LinkedHashMap<>();

    public void addElement(ElementType type, String... names) {
        addElement(type.name(), names);
    }

    public void addElement(String type, String... names) {
        elements.computeIfAbsent(type, key -> new ArrayList<>()).addAll(Arrays.asList(names));
    }

    /**
     * One parameter a kind: the names of its elements, joined in the order they were added.
     */
    public Map<String, Object> getParameters() {
        Map<String, Object> parameters = new LinkedHashMap<>();
        elements.forEach((type, names) -> parameters.put(type, String.join(", ", names)));
        return parameters;
    }
}
