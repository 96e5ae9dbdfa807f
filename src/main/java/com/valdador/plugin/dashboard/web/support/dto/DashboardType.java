package com.valdador.plugin.dashboard.web.support.dto;

/**
 * The kinds of dashboard: a user's, the system's or a process's.
 */
public enum DashboardType {
    USER, SYSTEM, PROCESS
}
