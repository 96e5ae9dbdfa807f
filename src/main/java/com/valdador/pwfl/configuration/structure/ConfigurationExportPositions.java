/*
 * Builds the exportable list of positions by loading all of them through the finder and converting
 * the whole list to DTOs at once, with a trace log of the loaded names.
 */
package com.valdador.pwfl.configuration.structure;

import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoPosition;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfigurationExportPositions {

    private static final Logger log = LoggerFactory.getLogger(ConfigurationExportPositions.class);

    @Autowired
    private PositionFinder positionFinder;

    public List<ConfigurationDtoPosition> exportConfiguration() {
        // Names the roles, organizational-unit and higher-position relations, the same links that
        // position DTOs hold when they are imported again.
        List<Position> positions = positionFinder.getAll(new String[] {"roles", "organizationalUnit", "higherPosition"});
        log.trace("[CONFIG TRANSFER] Positions {} loaded", positions.stream().map(Position::getName).collect(Collectors.joining(", ")));
        return ConfigurationDtoPositionConverter.convertToDto(positions);
    }

}
