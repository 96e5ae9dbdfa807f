package com.valdador.plugin.dashboard.web.support.dto;

/**
 * The owner of a dashboard, as the dashboard's view carries it.
 */
public class OwnerDto {
}
