/*
 * Converts positions to transfer DTOs for export and back to bare entities for import. Linked
 * positions and units are rebuilt as new DTOs that hold only a symbol and a name, so the export
 * carries no ids. Roles are converted and sorted in the same way as positions.
 */
package com.valdador.pwfl.configuration.structure;

import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoOrgUnit;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoPosition;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoRole;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Positions and their transfer form: the symbol and name, the higher position and the unit named
 * by symbol and name alone, and the process roles that the position plays.
 */
public class ConfigurationDtoPositionConverter {

    public static List<ConfigurationDtoPosition> convertToDto(List<Position> positions) {
        // Sorting comes after conversion because the key is the DTO metadata's display value,
        // which exists only on the DTO.
        return positions.stream().map(ConfigurationDtoPositionConverter::convertToDto)
                .sorted(Comparator.comparing(v -> v.getMetadata().getDisplayValue())).collect(Collectors.toList());
    }

    public static ConfigurationDtoPosition convertToDto(Position position) {
        ConfigurationDtoPosition dto = new ConfigurationDtoPosition(position.getSymbol(), position.getName());
        Position higher = position.getHigherPosition();
        // A top-level position has no higher position, so the DTO field stays unset.
        if (higher != null) {
            dto.setHigherPosition(new ConfigurationDtoPosition(higher.getSymbol(), higher.getName()));
        }
        if (position.getOrganizationalUnit() != null) {
            dto.setOrganizationalUnit(new ConfigurationDtoOrgUnit(position.getOrganizationalUnit().getSymbol(), position.getOrganizationalUnit().getName()));
        }
        // Roles sort by their "processDefId:roleId" text, so "invoice:approver" comes before
        // "invoice:clerk" and roles of one process stay together.
        dto.getRoles().setList(position.getRoles().stream().map(ConfigurationDtoPositionConverter::convertToDto)
                .sorted(Comparator.comparing(v -> v.getMetadata().getDisplayValue())).collect(Collectors.toList()));
        return dto;
    }

    public static ConfigurationDtoRole convertToDto(Role role) {
        ConfigurationDtoRole dto = new ConfigurationDtoRole();
        // Example: process "invoice" and role "clerk" give "invoice:clerk". A null part prints as
        // "null" in this text.
        dto.getMetadata().setDisplayValue(role.getProcessDefId() + ":" + role.getRoleId());
        dto.setPackageId(role.getPackageId());
        dto.setProcessDefId(role.getProcessDefId());
        dto.setRoleId(role.getRoleId());
        return dto;
    }

    /**
     * A new position with the symbol and name; the importer links the rest.
     */
    public static Position convertToEntity(ConfigurationDtoPosition dto) {
        return new Position(dto.getName(), dto.getSymbol());
    }
}
