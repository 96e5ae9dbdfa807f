/*
 * In-memory dashboard holding translation keys for its name and description and an ordered list of
 * gadgets. Names and descriptions are resolved through MessageHelper on every call, and each
 * gadget added is linked back to its dashboard.
 */
package com.valdador.pwfl.dashboard.internal;

import com.valdador.plugin.dashboard.Dashboard;
import com.valdador.plugin.dashboard.Gadget;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.ArrayList;
import java.util.List;

public class SystemDashboard implements Dashboard {

    protected String id;
    protected String nameTranslationKey;
    protected String descriptionTranslationKey;
    /**
     * Order matters, because getGadget treats an id as an index into this list.
     */
    protected List<SystemDashboardGadget> gadgets = new ArrayList<>();

    public SystemDashboard(String id, String nameTranslationKey, String descriptionTranslationKey) {
        this.id = id;
        this.nameTranslationKey = nameTranslationKey;
        this.descriptionTranslationKey = descriptionTranslationKey;
    }

    @Override
    public String getName() {
        return MessageHelper.getMessage(nameTranslationKey);
    }

    @Override
    public String getDescription() {
        return MessageHelper.getMessage(descriptionTranslationKey);
    }


    @Override
    public SystemDashboardGadget[] getGadgets() {
        return gadgets.toArray(new SystemDashboardGadget[gadgets.size()]);
    }

    @Override
    public Gadget getGadget(Long id) {
        // The id is a list position, so id 2 returns the third gadget added; Math.toIntExact
        // throws ArithmeticException beyond int range, a null id fails on unboxing, and a position
        // past the end throws IndexOutOfBoundsException.
        return gadgets.get(Math.toIntExact(id));
    }

    public void addGadget(SystemDashboardGadget systemDashboardGadget) {
        // Sets the back reference first, so the gadget's getDashboard returns this dashboard.
        systemDashboardGadget.setSystemDashboard(this);
        this.gadgets.add(systemDashboardGadget);
    }

    @Override
    public String toString() {
        return String.format("%s (system)", getName());
    }

    public String getId() {
        return id;
    }

    public String getNameTranslationKey() {
        return nameTranslationKey;
    }

    public String getDescriptionTranslationKey() {
        return descriptionTranslationKey;
    }
}
