/*
 * Describes one user: login name, password, personal details, active flag and number. It also
 * holds the groups and positions the user belongs to, the user's rights, settings and document
 * views.
 */
package com.valdador.pwfl.configuration.dto.user;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoContainer;
import com.valdador.pwfl.configuration.dto.common.right.ConfigurationDtoRightsContainer;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoPosition;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoDocumentView;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A user of the system.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoUser extends ConfigurationDtoConfigObject {

    private String userName;
    private String password;
    private String firstName;
    private String lastName;
    private String email;
    /**
     * Boxed, so it may be null when it is not set.
     */
    private Boolean active;
    private String number;
    /**
     * Each collection is created with the object rather than left null, so an exporter can add to
     * it straight away. Group entries compare equal by name alone.
     */
    private ConfigurationDtoContainer<ConfigurationDtoGroup> userGroups = new ConfigurationDtoContainer<>();
    private ConfigurationDtoContainer<ConfigurationDtoPosition> positions = new ConfigurationDtoContainer<>();
    private ConfigurationDtoRightsContainer rights = new ConfigurationDtoRightsContainer();
    private ConfigurationDtoContainer<ConfigurationDtoUserSetting> settings = new ConfigurationDtoContainer<>();
    private ConfigurationDtoContainer<ConfigurationDtoDocumentView> documentViews = new ConfigurationDtoContainer<>();

    /**
     * Passes the user name to the parent constructor and keeps it here.
     */
    public ConfigurationDtoUser(String userName) {
        super(userName);
        this.userName = userName;
    }
}
