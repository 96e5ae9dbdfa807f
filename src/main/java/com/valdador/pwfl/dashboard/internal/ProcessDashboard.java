/*
 * A system dashboard tied to one process definition, whose id and translated name and description
 * include that process definition id.
 */
package com.valdador.pwfl.dashboard.internal;

import com.valdador.pwfl.i18n.MessageHelper;

public class ProcessDashboard extends SystemDashboard {
    private String processDefId;

    public ProcessDashboard(String id, String nameTranslationKey, String descriptionTranslationKey, String processDefId) {
        super(id, nameTranslationKey, descriptionTranslationKey);
        // Replaces the id set by the superclass, so base id "overview" with process "p1" becomes
        // "overview#p1" and each process gets its own dashboard id.
        this.id = String.format("%s#%s", id, processDefId);
        this.processDefId = processDefId;
    }

    @Override
    public String getName() {
        // The process definition id is passed as the first message argument, so the translation
        // can show it.
        return MessageHelper.getMessage(nameTranslationKey, new Object[]{processDefId});
    }

    @Override
    public String getDescription() {
        return MessageHelper.getMessage(descriptionTranslationKey, new Object[]{processDefId});
    }

    @Override
    public void addGadget(SystemDashboardGadget systemDashboardGadget) {
        systemDashboardGadget.setSystemDashboard(this);
        this.gadgets.add(systemDashboardGadget);
    }

    @Override
    public String toString() {
        return String.format("%s (process)", getName());
    }

    public String getProcessDefId() {
        return processDefId;
    }
}
