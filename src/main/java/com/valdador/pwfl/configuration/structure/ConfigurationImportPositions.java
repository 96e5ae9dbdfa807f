/*
 * Imports positions from transfer DTOs in the same shape as the org unit import. Positions are
 * matched to stored ones by symbol, and new ones are created, given their roles and audited.
 * Higher positions are then linked within the returned list. importConfiguration runs in one
 * transaction, and importRelationships is a separate later pass that links each position to an
 * organizational unit, so it needs both imported lists.
 */
package com.valdador.pwfl.configuration.structure;

import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoPosition;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoRole;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ConfigurationImportPositions {
    
    private static final Logger log = LoggerFactory.getLogger(ConfigurationImportPositions.class);

    @Autowired
    private PositionFinder positionFinder;

    @Autowired
    private StructureService structureService;

    @Autowired
    private RoleService roleService;

    @Transactional
    public List<Position> importConfiguration(List<ConfigurationDtoPosition> positionsDto, ConfigurationTransferAudit importAudit) {
        // Read once before the loop, so positions created below are not in it; duplicate symbols
        // in the DTOs each lead to a create.
        List<Position> positionsInBase = positionFinder.getAll(new String[] {});
        List<Position> importedPositions = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(positionsDto)) {
            for (ConfigurationDtoPosition posDto : positionsDto) {
                Position pos = ConfigurationDtoPositionConverter.convertToEntity(posDto);
                Optional<Position> positionInBase = positionsInBase.stream().filter(p -> p.getSymbol().equals(pos.getSymbol())).findAny();
                if (positionInBase.isPresent()) {
                    // With the flag cleared, the stored position skips both linking passes and is
                    // returned as loaded.
                    posDto.getMetadata().setCanBeOverride(false);
                    if (posDto.getMetadata().isCanBeOverride()) {
                        positionInBase.get().setName(pos.getName());
                        structureService.updatePosition(positionInBase.get());
                        log.trace("[CONFIG TRANSFER] Position {} updated", posDto.getMetadata().getDisplayValue());
                        assignRolesToPosition(posDto.getRoles().getList(), positionInBase.get());
                    }
                    importedPositions.add(positionInBase.get());
                } else {
                    // Created before roles are attached, because assignRolesToPosition works with
                    // the position's id.
                    structureService.createPosition(pos);
                    log.trace("[CONFIG TRANSFER] Position {} created", posDto.getMetadata().getDisplayValue());
                    // Roles are assigned only when the DTO has a roles block marked selected;
                    // otherwise no roles are assigned here.
                    if ((posDto.getRoles() != null) && (posDto.getRoles().getMetadata().isSelected())) {
                        assignRolesToPosition(posDto.getRoles().getList(), pos);
                    }
                    importedPositions.add(pos);
                    // Only created positions are audited, not matched ones.
                    importAudit.addElement(ConfigurationTransferAudit.ElementType.POSITIONS, pos.getSymbol());
                }
            }
            // Runs after every position exists, so a higher position listed later in the DTOs is
            // still found.
            importHigherPosition(positionsDto, importedPositions);
        }
        return importedPositions;
    }

    /**
     * Sets or clears the higher position of each flagged DTO's position, looking the parent up
     * only among importedPositions. A selected parent missing from that list throws
     * IllegalArgumentException. An absent or unselected parent clears the link, and the position
     * is saved either way.
     */
    private void importHigherPosition(List<ConfigurationDtoPosition> positionsDto, List<Position> importedPositions) {
        for (ConfigurationDtoPosition posDto : positionsDto) {
            if (posDto.getMetadata().isCanBeOverride()) {
                Optional<Position> position = importedPositions.stream().filter(p -> p.getSymbol().equals(posDto.getSymbol())).findFirst();
                if (position.isPresent()) {
                    if (posDto.getHigherPosition() != null && posDto.getHigherPosition().getMetadata().isSelected()) {
                        Optional<Position> higherPosition = importedPositions.stream()
                                .filter(p -> p.getSymbol().equals(posDto.getHigherPosition().getSymbol()))
                                .findFirst();
                        if (higherPosition.isPresent()) {
                            position.get().setHigherPosition(higherPosition.get());
                        } else {
                            throw new IllegalArgumentException("Position " + posDto.getHigherPosition().getSymbol() + "not exist in imported positions");
                        }
                    } else {
                        position.get().setHigherPosition(null);
                    }
                    structureService.updatePosition(position.get());
                    log.trace("[CONFIG TRANSFER] Higher position {} for position {} updated", posDto.getHigherPosition() != null ? posDto.getHigherPosition().getName() : "null", posDto.getMetadata().getDisplayValue());
                } else {
                    throw new IllegalArgumentException("Position " + posDto.getSymbol() + "not exist in imported positions");
                }
            }
        }
    }

    /**
     * Replaces the position's roles. It detaches all of them first, then looks up each DTO role by
     * package, process definition and role ids and attaches it when found. A null or empty list
     * leaves no roles. A missing role is only logged as a warning, so the import goes on; for
     * example, three DTO roles with one missing leave two attached.
     */
    private void assignRolesToPosition(List<ConfigurationDtoRole> roles, Position position) {
        roleService.detachAllRoles(position.getId());
        if (CollectionUtils.isNotEmpty(roles)) {
            for (ConfigurationDtoRole r : roles) {
                Role role = roleService.getRole(r.getPackageId(), r.getProcessDefId(), r.getRoleId());
                if (role != null) {
                    roleService.addRole(position.getId(), role.getId());
                    log.trace("[CONFIG TRANSFER] Role {} added to position {}", r.getMetadata().getDisplayValue(), position.getName());
                } else {
                    log.warn("Role {} defined for position [{}] does not exists", r.getMetadata().getDisplayValue(), position.getName());
                }
            }
        }
    }

    /**
     * Second pass, run once positions and org units are imported. For each flagged DTO it sets the
     * unit found by symbol in importedOrgUnits when the DTO's unit is present and selected, and
     * otherwise clears it. A selected unit absent from importedOrgUnits, or a flagged DTO with no
     * matching position, throws IllegalArgumentException.
     */
    public void importRelationships(List<ConfigurationDtoPosition> positionsDto, List<Position> importedPositions, List<OrganizationalUnit> importedOrgUnits) {
        for (ConfigurationDtoPosition pDto : positionsDto) {
            if (pDto.getMetadata().isCanBeOverride()) {
                Optional<Position> position = importedPositions.stream().filter(p -> p.getSymbol().equals(pDto.getSymbol())).findFirst();
                if (position.isPresent()) {
                    if (pDto.getOrganizationalUnit() != null && pDto.getOrganizationalUnit().getMetadata().isSelected()) {
                        Optional<OrganizationalUnit> orgUnit = importedOrgUnits.stream()
                                .filter(ou -> ou.getSymbol().equals(pDto.getOrganizationalUnit().getSymbol()))
                                .findFirst();
                        if (orgUnit.isPresent()) {
                            position.get().setOrganizationalUnit(orgUnit.get());
                        } else {
                            throw new IllegalArgumentException("Organizational unit " + pDto.getOrganizationalUnit().getSymbol() + "not exist in imported organizational units");
                        }
                    } else {
                        position.get().setOrganizationalUnit(null);
                    }
                    // Every flagged position is saved, including those whose unit was just
                    // cleared.
                    structureService.updatePosition(position.get());
                    log.trace("[CONFIG TRANSFER] Org unit {} for position {} updated", pDto.getOrganizationalUnit() != null ? pDto.getOrganizationalUnit().getName() : "null", pDto.getMetadata().getDisplayValue());
                } else {
                    throw new IllegalArgumentException("Position " + pDto.getSymbol() + "not exist in imported positions");
                }
            }
        }
    }

}
