package com.valdador.pwfl.configuration.structure;

import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoOrgUnit;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoPosition;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Organisational units and their transfer form: the symbol and name, with the higher unit and the
 * director's position named by symbol and name alone.
 */
public class ConfigurationDtoOrgUnitConverter {

    public static List<ConfigurationDtoOrgUnit> convertToDto(List<OrganizationalUnit> orgUnits) {
        return orgUnits.stream().map(ConfigurationDtoOrgUnitConverter::convertToDto)
                .sorted(Comparator.comparing(v -> v.getMetadata().getDisplayValue())).collect(Collectors.toList());
    }

    public static ConfigurationDtoOrgUnit convertToDto(OrganizationalUnit orgUnit) {
        ConfigurationDtoOrgUnit dto = new ConfigurationDtoOrgUnit(orgUnit.getSymbol(), orgUnit.getName());
        OrganizationalUnit higher = orgUnit.getHigherOrganizationalUnit();
        if (higher != null) {
            dto.setHigherOrganizationalUnit(new ConfigurationDtoOrgUnit(higher.getSymbol(), higher.getName()));
        }
        if (orgUnit.getDirectorPosition() != null) {
            dto.setDirectorPosition(new ConfigurationDtoPosition(orgUnit.getDirectorPosition().getSymbol(), orgUnit.getDirectorPosition().getName()));
        }
        return dto;
    }

    /**
     * A new unit with the symbol and name; the importer links the higher unit and the director.
     */
    public static OrganizationalUnit convertToEntity(ConfigurationDtoOrgUnit dto) {
        OrganizationalUnit orgUnit = new OrganizationalUnit();
        orgUnit.setSymbol(dto.getSymbol());
        orgUnit.setName(dto.getName());
        return orgUnit;
    }
}
