/*
 * Holds the name and level of one logger, plus modified and configuredFromFile flags; a blank or
 * null name is normalized to ROOT.
 */
package com.valdador.pwfl.administration.logs.dto;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

@Getter
@Setter
public class LoggerDto {

    private final String name;
    private final String level;
    private boolean modified = false;
    private boolean configuredFromFile = false;

    public LoggerDto(final String name, final String level, final boolean modified,
            final boolean configuredFromFile) {
        this.name = StringUtils.isBlank(name) ? "ROOT" : name;
        this.level = level;
        this.modified = modified;
        this.configuredFromFile = configuredFromFile;
    }

    /**
     * Leaves modified and configuredFromFile at their false defaults.
     */
    public LoggerDto(final String name, final String level) {
        this.name = StringUtils.isBlank(name) ? "ROOT" : name;
        this.level = level;
    }
}
