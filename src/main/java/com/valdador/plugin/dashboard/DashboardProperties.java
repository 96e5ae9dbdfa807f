/*
 * Immutable value holder for the fields supplied when creating a dashboard: name, description,
 * abbreviation, color and whether the copy button is hidden.
 */
package com.valdador.plugin.dashboard;

import lombok.Builder;

import java.beans.ConstructorProperties;

public class DashboardProperties {
    private final String name;
    private final String description;
    private final String abbreviation;
    private final String color;
    private final boolean hideCopyButton;

    @Builder
    @ConstructorProperties({"name", "description", "abbreviation", "color", "hideCopyButton"})
    DashboardProperties(String name, String description, String abbreviation, String color, boolean hideCopyButton) {
        this.name = name;
        this.description = description;
        this.abbreviation = abbreviation;
        this.color = color;
        this.hideCopyButton = hideCopyButton;
    }

    public String getName() {
        return this.name;
    }

    public String getDescription() {
        return this.description;
    }

    public String getAbbreviation() {
        return this.abbreviation;
    }

    public String getColor() {
        return this.color;
    }

    public boolean isHideCopyButton() {
        return this.hideCopyButton;
    }
}
