/*
 * Data access for stored logger configurations, with a lookup by logger name.
 */
package com.valdador.pwfl.administration.logs.dao;

import com.valdador.pwfl.administration.logs.domain.LoggerConfig;
import com.valdador.pwfl.support.EditableDao;

import java.util.Optional;

/**
 * The loggers' levels changed at runtime.
 */
public interface LoggerConfigDao extends EditableDao<LoggerConfig, Long> {

    /**
     * Empty where no configuration has this name.
     */
    Optional<LoggerConfig> findByName(String name);
}
