/*
 * Immutable set of the five identifiers that tag an activity in Glowroot traces: package, process
 * definition, process, activity definition and activity. Through the Lombok builder named Builder,
 * any field left unset defaults to GlowrootHelper.UNKNOWN. The explicit constructor stores values
 * exactly as passed, including null.
 */
package com.valdador.pwfl.glowroot;

import java.beans.ConstructorProperties;

import lombok.Getter;

@Getter
@lombok.Builder(builderClassName = "Builder")
public class GlowrootActivityMetadata {
    @lombok.Builder.Default
    private String packageId = GlowrootHelper.UNKNOWN;
    @lombok.Builder.Default
    private String processDefId = GlowrootHelper.UNKNOWN;
    @lombok.Builder.Default
    private String processId = GlowrootHelper.UNKNOWN;
    @lombok.Builder.Default
    private String activityDefId = GlowrootHelper.UNKNOWN;
    @lombok.Builder.Default
    private String activityId = GlowrootHelper.UNKNOWN;

    /**
     * Names the constructor parameters so bean-aware tools such as Jackson can match properties to
     * arguments by name.
     */
    @ConstructorProperties({"packageId", "processDefId", "processId", "activityDefId", "activityId"})
    public GlowrootActivityMetadata(final String packageId, final String processDefId, final String processId,
                                    final String activityDefId, final String activityId) {
        this.packageId = packageId;
        this.processDefId = processDefId;
        this.processId = processId;
        this.activityDefId = activityDefId;
        this.activityId = activityId;
    }
}
