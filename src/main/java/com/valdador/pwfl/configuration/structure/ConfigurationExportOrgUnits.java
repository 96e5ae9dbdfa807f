/*
 * Builds the exportable list of organizational units: it loads every stored unit through the
 * finder and converts the whole list to DTOs in one call, logging the loaded names at trace level.
 */
package com.valdador.pwfl.configuration.structure;

import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoOrgUnit;

import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfigurationExportOrgUnits {
    
    private static final Logger log = LoggerFactory.getLogger(ConfigurationExportOrgUnits.class);
    
    @Autowired
    private OrganizationalUnitFinder orgUnitFinder;
    
    public List<ConfigurationDtoOrgUnit> exportConfiguration() {
        // The finder call names the director-position and higher-unit relations, the same links
        // that the org unit DTOs carry back in on import.
        List<OrganizationalUnit> ous = orgUnitFinder.getAll(new String[] {"directorPosition", "higherOrganizationalUnit"});
        log.trace("[CONFIG TRANSFER] Groups {} loaded", ous.stream().map(OrganizationalUnit::getName).collect(Collectors.joining(", ")));
        return ConfigurationDtoOrgUnitConverter.convertToDto(ous);
    }
}
