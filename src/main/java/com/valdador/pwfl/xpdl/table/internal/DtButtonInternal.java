/*
 * Mutable bean holding one button's settings: several identifier strings, a name, destination,
 * icon, tooltip, a disabled flag and a nested translations map. It is filled through setters or
 * the annotated constructor, ignores unknown JSON properties, and TableInternal keeps a list of
 * these beans.
 */
package com.valdador.pwfl.xpdl.table.internal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.beans.ConstructorProperties;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DtButtonInternal {

    private String globalId;
    private String buttonId;
    private String name;
    private String destination;
    private String icon;
    private String tooltip;
    /**
     * A primitive, so it reads false when never set and cannot express an unset state the way the
     * String fields can with null.
     */
    private boolean disabled;
    /**
     * The outer map's values are inner string maps, the same shape as TableInternal's
     * translations. The setter and the constructor store the caller's map by reference, so later
     * changes to that map show through here.
     */
    private Map<String, Map<String, String>> translations;
    private String buttonDefId;
    private String vsId;

    public String getGlobalId() {
        return this.globalId;
    }

    public String getButtonId() {
        return this.buttonId;
    }

    public String getName() {
        return this.name;
    }

    public String getDestination() {
        return this.destination;
    }

    public String getIcon() {
        return this.icon;
    }

    public String getTooltip() {
        return this.tooltip;
    }

    public boolean isDisabled() {
        return this.disabled;
    }

    /**
     * Returns the stored map itself, so a caller that changes it changes this button.
     */
    public Map<String, Map<String, String>> getTranslations() {
        return this.translations;
    }

    public String getButtonDefId() {
        return this.buttonDefId;
    }

    public String getVsId() {
        return this.vsId;
    }

    public void setGlobalId(final String globalId) {
        this.globalId = globalId;
    }

    public void setButtonId(final String buttonId) {
        this.buttonId = buttonId;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setDestination(final String destination) {
        this.destination = destination;
    }

    public void setIcon(final String icon) {
        this.icon = icon;
    }

    public void setTooltip(final String tooltip) {
        this.tooltip = tooltip;
    }

    public void setDisabled(final boolean disabled) {
        this.disabled = disabled;
    }

    public void setTranslations(final Map<String, Map<String, String>> translations) {
        this.translations = translations;
    }

    public void setButtonDefId(final String buttonDefId) {
        this.buttonDefId = buttonDefId;
    }

    public void setVsId(final String vsId) {
        this.vsId = vsId;
    }

    /**
     * Leaves every reference null and disabled false.
     */
    public DtButtonInternal() {
    }

    /**
     * Ten names in the same order as the ten parameters; a name in the wrong slot would put, for
     * example, an icon into the tooltip, since most parameters are Strings.
     */
    @ConstructorProperties({ "globalId", "buttonId", "name", "destination", "icon", "tooltip", "disabled",
                             "translations", "buttonDefId", "vsId" })
    public DtButtonInternal(final String globalId, final String buttonId, final String name, final String destination,
                            final String icon, final String tooltip, final boolean disabled,
                            final Map<String, Map<String, String>> translations, final String buttonDefId, final String vsId) {
        this.globalId = globalId;
        this.buttonId = buttonId;
        this.name = name;
        this.destination = destination;
        this.icon = icon;
        this.tooltip = tooltip;
        this.disabled = disabled;
        this.translations = translations;
        this.buttonDefId = buttonDefId;
        this.vsId = vsId;
    }
}
