/*
 * Gathers the settings of one process type, keyed by its definition id: rights, document classes,
 * document views, notifications, templates, variable replacements and name-value settings.
 */
package com.valdador.pwfl.configuration.dto.workflow.process;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoContainer;
import com.valdador.pwfl.configuration.dto.common.right.ConfigurationDtoRightsContainer;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The settings of a process type.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoProcess extends ConfigurationDtoConfigObject {

    private String processDefId;
    /**
     * Every container is created with the object rather than left null, so an exporter filling one
     * part need not create the others.
     */
    private ConfigurationDtoRightsContainer rights = new ConfigurationDtoRightsContainer();
    /**
     * Document classes are held as plain name strings, not as objects.
     */
    private ConfigurationDtoContainer<String> docClasses = new ConfigurationDtoContainer<>();
    private ConfigurationDtoContainer<ConfigurationDtoDocumentView> documentViews = new ConfigurationDtoContainer<>();
    private ConfigurationDtoContainer<ConfigurationDtoProcessNotification> notifications = new ConfigurationDtoContainer<>();
    private ConfigurationDtoContainer<ConfigurationDtoProcessDocumentTemplate> templates = new ConfigurationDtoContainer<>();
    private ConfigurationDtoContainer<ConfigurationDtoProcessReplacement> replacements = new ConfigurationDtoContainer<>();
    private ConfigurationDtoContainer<ConfigurationDtoProcessSetting> settings = new ConfigurationDtoContainer<>();

    /**
     * Passes the definition id to the parent constructor and keeps it here.
     */
    public ConfigurationDtoProcess(String processDefId) {
        super(processDefId);
        this.processDefId = processDefId;
    }
}
