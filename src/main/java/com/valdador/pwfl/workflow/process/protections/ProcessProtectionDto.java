/*
 * Holds one resource's process rights for a process definition as nullable Boolean flags. The
 * class-level annotation generates setters for every field, and each field gets its own generated
 * getter. The one-argument constructor starts with every right false. The full constructor copies
 * values as given, so its flags may be null.
 */
package com.valdador.pwfl.workflow.process.protections;

import java.beans.ConstructorProperties;

import lombok.Getter;
import lombok.Setter;

@Setter
public class ProcessProtectionDto {

    @Getter
    private String resourceId;

    @Getter
    private Boolean isGroup;

    @Getter
    private String processDefId;

    @Getter
    private Boolean hasPreviewRight;

    @Getter
    private Boolean hasCreatingRight;

    @Getter
    private Boolean hasDeletingRight;

    @Getter
    private Boolean hasStatisticsRight;

    @Getter
    private Boolean hasProcessHistoriesRight;

    @Getter
    private Boolean hasHistoryCommentsRight;

    @Getter
    private Boolean hasProcessDashboardAccessRight;

    @Getter
    private Boolean hasProcessVisibilityRight;

    @Getter
    private Boolean isGlobal;

    /**
     * Sets only the eight has*Right flags to false. It leaves isGroup, processDefId and isGlobal
     * null, so unboxing those to boolean would throw NullPointerException.
     */
    public ProcessProtectionDto(String resourceId) {
        this.resourceId = resourceId;
        this.hasPreviewRight = false;
        this.hasCreatingRight = false;
        this.hasDeletingRight = false;
        this.hasStatisticsRight = false;
        this.hasProcessHistoriesRight = false;
        this.hasProcessDashboardAccessRight = false;
        this.hasProcessVisibilityRight = false;
        this.hasHistoryCommentsRight = false;
    }

    /**
     * The annotation maps the parameters, in this order, to property names, so libraries that
     * honour java.beans.ConstructorProperties can build the object from named properties. Keep the
     * names in the same order as the parameter list.
     */
    @ConstructorProperties({"resourceId", "isGroup", "processDefId", "hasPreviewRight", "hasCreatingRight",
            "hasDeletingRight", "hasStatisticsRight", "hasProcessHistoriesRight", "hasHistoryCommentsRight",
            "hasProcessDashboardAccessRight", "hasProcessVisibilityRight", "isGlobal"})
    public ProcessProtectionDto(String resourceId, Boolean isGroup, String processDefId,
            Boolean hasPreviewRight, Boolean hasCreatingRight, Boolean hasDeletingRight,
            Boolean hasStatisticsRight, Boolean hasProcessHistoriesRight,
            Boolean hasHistoryCommentsRight, Boolean hasProcessDashboardAccessRight,
            Boolean hasProcessVisibilityRight, Boolean isGlobal) {
        this.resourceId = resourceId;
        this.isGroup = isGroup;
        this.processDefId = processDefId;
        this.hasPreviewRight = hasPreviewRight;
        this.hasCreatingRight = hasCreatingRight;
        this.hasDeletingRight = hasDeletingRight;
        this.hasStatisticsRight = hasStatisticsRight;
        this.hasProcessHistoriesRight = hasProcessHistoriesRight;
        this.hasHistoryCommentsRight = hasHistoryCommentsRight;
        this.hasProcessDashboardAccessRight = hasProcessDashboardAccessRight;
        this.hasProcessVisibilityRight = hasProcessVisibilityRight;
        this.isGlobal = isGlobal;
    }
}
