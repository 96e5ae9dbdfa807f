/*
 * Describes a dashboard: its name, owner, creation date, description, abbreviation and colour. It
 * also has three containers for default holders, gadgets and shares. The full constructor fills
 * those containers from lists instead of replacing them.
 */
package com.valdador.pwfl.configuration.dto.dashboards;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoContainer;
import com.valdador.pwfl.configuration.dto.dashboards.gadgets.ConfigurationDtoDashboardGadget;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A dashboard with its owner, the users and groups that have it by default, its gadgets and its
 * shares.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoDashboard extends ConfigurationDtoConfigObject {

    private String name;
    private String owner;
    /**
     * A mutable java.util.Date, stored exactly as it is given.
     */
    private Date created;
    private String description;
    private ConfigurationDtoContainer<ConfigurationDtoDefaultDashboard> defaults = new ConfigurationDtoContainer<>();
    private ConfigurationDtoContainer<ConfigurationDtoDashboardGadget> gadgets = new ConfigurationDtoContainer<>();
    private ConfigurationDtoContainer<ConfigurationDtoDashboardShare> shares = new ConfigurationDtoContainer<>();
    private String abbreviation;
    private String color;

    /**
     * The display value is a separate argument, so it can differ from name.
     */
    public ConfigurationDtoDashboard(String displayValue, String name, String owner, Date created, String description,
            List<ConfigurationDtoDefaultDashboard> defaults, List<ConfigurationDtoDashboardGadget> gadgets,
            List<ConfigurationDtoDashboardShare> shares, String abbreviation, String color) {
        super(displayValue);
        this.name = name;
        this.owner = owner;
        this.created = created;
        this.description = description;
        // Fills the containers that already exist through setList, so the container objects
        // themselves are kept.
        this.defaults.setList(defaults);
        this.gadgets.setList(gadgets);
        this.shares.setList(shares);
        this.abbreviation = abbreviation;
        this.color = color;
    }
}
