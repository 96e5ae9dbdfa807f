package com.valdador.pwfl.health;

/**
 * The status of a health check of the system or of its disk space.
 */
public enum HealthStatusEnum {
}
