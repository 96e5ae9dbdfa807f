/*
 * Disk space health report in which every measurement, even exists, is a string; null fields are
 * dropped from the JSON, so an error report can carry just status and error.
 */
package com.valdador.pwfl.health.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.valdador.pwfl.health.HealthStatusEnum;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@NoArgsConstructor
@AllArgsConstructor
@Builder
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DiskSpaceHealth {
    private HealthStatusEnum status;
    private String totalSpace;
    private String freeSpace;
    private String usedSpace;
    private String usagePercentage;
    private String path;
    private String exists;
    private String error;
}
