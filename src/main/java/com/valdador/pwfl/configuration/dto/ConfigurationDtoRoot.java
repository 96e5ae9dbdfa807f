/*
 * Holds one container for each area of the configuration, each created empty along with the root,
 * so a newly built tree has no null branches until a setter replaces one. Importers read the
 * chosen parts through the containers' selection methods. getSelectedViews does this for the
 * views, which are split into a public and a private container.
 */
package com.valdador.pwfl.configuration.dto;

import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoArchiveContainer;
import com.valdador.pwfl.configuration.dto.calendar.ConfigurationDtoCalendarsContainer;
import com.valdador.pwfl.configuration.dto.dashboards.ConfigurationDtoDashboard;
import com.valdador.pwfl.configuration.dto.favourites.ConfigurationDtoSetsContainer;
import com.valdador.pwfl.configuration.dto.plugins.PluginConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.scheduledTasks.ConfigurationDtoScheduledTaskCategory;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoStructureContainer;
import com.valdador.pwfl.configuration.dto.translations.ConfigurationDtoTranslation;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoDomainsContainer;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoGroupsContainer;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoPasswordPolicyContainer;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoUsersContainer;
import com.valdador.pwfl.configuration.dto.view.ConfigurationDtoView;
import com.valdador.pwfl.configuration.dto.view.ConfigurationDtoViewsContainer;
import com.valdador.pwfl.configuration.dto.workflow.ConfigurationDtoWorkflowContainer;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The root of the configuration tree that is exported from one system and imported into another.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoRoot extends ConfigurationDtoConfigObject {

    private ConfigurationDtoUsersContainer users = new ConfigurationDtoUsersContainer();
    private ConfigurationDtoGroupsContainer groups = new ConfigurationDtoGroupsContainer();
    private ConfigurationDtoDomainsContainer domains = new ConfigurationDtoDomainsContainer();
    private ConfigurationDtoStructureContainer structure = new ConfigurationDtoStructureContainer();
    private ConfigurationDtoArchiveContainer archive = new ConfigurationDtoArchiveContainer();
    private ConfigurationDtoWorkflowContainer workflow = new ConfigurationDtoWorkflowContainer();
    private ConfigurationDtoViewsContainer views = new ConfigurationDtoViewsContainer();
    private ConfigurationDtoCalendarsContainer calendars = new ConfigurationDtoCalendarsContainer();
    /**
     * Scheduled tasks, dashboards, translations and plugins use the generic container, whose
     * getOnlySelectedElements filters by each element's own metadata.
     */
    private ConfigurationDtoContainer<ConfigurationDtoScheduledTaskCategory> scheduledTasks = new ConfigurationDtoContainer<>();
    private ConfigurationDtoSetsContainer favourites = new ConfigurationDtoSetsContainer();
    /**
     * Each dashboard entry carries its own shares and defaults containers, and these are filtered
     * again by selection on import.
     */
    private ConfigurationDtoContainer<ConfigurationDtoDashboard> dashboards = new ConfigurationDtoContainer<>();
    private ConfigurationDtoContainer<ConfigurationDtoTranslation> translations = new ConfigurationDtoContainer<>();
    private ConfigurationDtoPasswordPolicyContainer passwordPolicy = new ConfigurationDtoPasswordPolicyContainer();
    private ConfigurationDtoContainer<PluginConfigurationDtoRoot> plugins = new ConfigurationDtoContainer<>();

    /**
     * The public and private views that are chosen for the transfer.
     */
    public List<ConfigurationDtoView> getSelectedViews() {
        // The views container can be replaced through its setter, so a null container gives an
        // empty, immutable list instead of an error.
        if (views == null) {
            return List.of();
        }
        // A container is skipped when it is null or deselected itself, even if elements inside it
        // are still marked selected; otherwise only its selected elements are taken. Public views
        // come before private ones: public [A, B] and private [C], with B deselected, give [A, C].
        return Stream.of(views.getPublicViews(), views.getPrivateViews())
                .filter(container -> container != null && container.getMetadata().isSelected())
                .flatMap(container -> container.getOnlySelectedElements().stream())
                .collect(Collectors.toList());
    }
}
