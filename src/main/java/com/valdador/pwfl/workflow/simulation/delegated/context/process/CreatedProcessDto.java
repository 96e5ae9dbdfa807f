/*
 * Read-only holder of a package id, a process id and the opened activity ids, created through its
 * Lombok builder or the named-parameter all-args constructor.
 */
package com.valdador.pwfl.workflow.simulation.delegated.context.process;

import java.beans.ConstructorProperties;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"packageId", "processId", "openedActivityIds"})))
public class CreatedProcessDto {

    private final String packageId;
    private final String processId;
    private final List<String> openedActivityIds;
}
