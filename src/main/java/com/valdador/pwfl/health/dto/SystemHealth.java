/*
 * Holds one snapshot of system health, with an overall status and metrics kept as preformatted
 * strings, and serializes to JSON without any field that is null.
 */
package com.valdador.pwfl.health.dto;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.valdador.pwfl.health.HealthStatusEnum;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SystemHealth {
    private HealthStatusEnum status;
    private String version;
    private String uptime;
    /**
     * Metrics are plain strings, so units and formatting come from whatever code fills them.
     */
    private String cpuUsage;
    private String jvmCpuUsagePercent;
    private String cpuTotalUsagePercent;
    private String memoryUsagePercent;
    private String freeMemory;
    private String totalMemory;
    private String heapMemoryUsagePercent;
    private String heapMemory;
    private String nonHeapMemory;
    private String threads;
    private String processors;
    private String javaVersion;
    private String javaVendor;
    private String javaHome;
    private String error;
}
