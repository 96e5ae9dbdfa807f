/*
 * Imports organizational units from transfer DTOs, matching them to stored units by symbol.
 * importConfiguration creates each unit whose symbol is not stored yet, records it in the audit
 * and returns it together with the stored matches, then links higher units within that returned
 * list. importRelationships is a separate, later pass that sets director positions, so it needs
 * both the imported units and the imported positions. Only DTOs whose metadata override flag is
 * still set take part in either linking pass.
 */
package com.valdador.pwfl.configuration.structure;

import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoOrgUnit;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfigurationImportOrgUnits {
    
    private static final Logger log = LoggerFactory.getLogger(ConfigurationImportOrgUnits.class);

    @Autowired
    private OrganizationalUnitFinder orgUnitFinder;

    @Autowired
    private StructureService structureService;

    /**
     * Returns one entity per DTO, in DTO order; a null or empty DTO list returns an empty list and
     * skips linking.
     */
    public List<OrganizationalUnit> importConfiguration(List<ConfigurationDtoOrgUnit> ousDto, ConfigurationTransferAudit importAudit) {
        // Stored units are read once before the loop, so units created inside it are not in this
        // list; two DTOs with the same symbol both lead to a create.
        List<OrganizationalUnit> ousInBase = orgUnitFinder.getAll(new String[] {});
        List<OrganizationalUnit> importedOus = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(ousDto)) {
            for (ConfigurationDtoOrgUnit ouDto : ousDto) {
                OrganizationalUnit ou = ConfigurationDtoOrgUnitConverter.convertToEntity(ouDto);
                Optional<OrganizationalUnit> ouInBase = ousInBase.stream().filter(o -> o.getSymbol().equals(ou.getSymbol())).findAny();
                if (ouInBase.isPresent()) {
                    // Clearing the flag on a matched DTO keeps the stored unit out of both linking
                    // passes, which skip unflagged DTOs, and the stored unit is returned as
                    // loaded.
                    ouDto.getMetadata().setCanBeOverride(false);
                    if (ouDto.getMetadata().isCanBeOverride()) {
                        ouInBase.get().setName(ou.getName());
                        structureService.updateOrganizationalUnit(ouInBase.get());
                    }
                    importedOus.add(ouInBase.get());
                } else {
                    // All creates finish before any link is resolved, so a parent that appears
                    // later in the DTO list can still be found by importHigherOrgUnit.
                    structureService.createOrganizationalUnit(ou);
                    log.trace("[CONFIG TRANSFER] Org unit {} updated", ouDto.getMetadata().getDisplayValue());
                    importedOus.add(ou);
                    // Only newly created units go into the audit; matched ones are not recorded.
                    importAudit.addElement(ConfigurationTransferAudit.ElementType.ORG_UNITS, ou.getSymbol());
                }
            }
            // Runs after the loop so every unit of the batch is already in importedOus, whatever
            // the DTO order.
            importHigherOrgUnit(ousDto, importedOus);
        }
        return importedOus;
    }

    /**
     * Sets or clears the higher unit of each flagged DTO's unit. The parent is searched only among
     * importedOus, not the database, so a selected parent absent from this import throws
     * IllegalArgumentException; for example, DTO B with selected parent A is linked to A only if A
     * was also among the DTOs.
     */
    private void importHigherOrgUnit(List<ConfigurationDtoOrgUnit> ousDto, List<OrganizationalUnit> importedOus) {
        for (ConfigurationDtoOrgUnit ouDto : ousDto) {
            if (ouDto.getMetadata().isCanBeOverride()) {
                Optional<OrganizationalUnit> orgUnit = importedOus.stream().filter(ou -> ou.getSymbol().equals(ouDto.getSymbol())).findFirst();
                if (orgUnit.isPresent()) {
                    // An absent or unselected parent clears the link instead of keeping the stored
                    // value, and the unit is saved either way.
                    if (ouDto.getHigherOrganizationalUnit() != null && ouDto.getHigherOrganizationalUnit().getMetadata().isSelected()) {
                        Optional<OrganizationalUnit> higherOrgUnit = importedOus.stream()
                                .filter(ou -> ou.getSymbol().equals(ouDto.getHigherOrganizationalUnit().getSymbol()))
                                .findFirst();
                        if (higherOrgUnit.isPresent()) {
                            orgUnit.get().setHigherOrganizationalUnit(higherOrgUnit.get());
                        } else {
                            throw new IllegalArgumentException("Organizational unit " + ouDto.getHigherOrganizationalUnit().getSymbol() + "not exist in imported organizational units");
                        }
                    } else {
                        orgUnit.get().setHigherOrganizationalUnit(null);
                    }
                    structureService.updateOrganizationalUnit(orgUnit.get());
                    log.trace("[CONFIG TRANSFER] Higher org unit {} for org unit {} updated", ouDto.getHigherOrganizationalUnit() != null ? ouDto.getHigherOrganizationalUnit().getName() : "null", ouDto.getMetadata().getDisplayValue());
                } else {
                    throw new IllegalArgumentException("Organizational unit " + ouDto.getSymbol() + "not exist in imported organizational units");
                }
            }
        }
    }
    
    /**
     * Second pass, run once units and positions are both imported. For each flagged DTO it sets
     * the director found by symbol in importedPositions, or clears it when the DTO names none; the
     * director's selected flag is not consulted. A named director missing from importedPositions,
     * or a flagged DTO with no matching unit, throws IllegalArgumentException.
     */
    public void importRelationships(List<ConfigurationDtoOrgUnit> ousDto, List<OrganizationalUnit> importedOrgUnits, List<Position> importedPositions) {
        for (ConfigurationDtoOrgUnit ouDto : ousDto) {
            if (ouDto.getMetadata().isCanBeOverride()) {
                Optional<OrganizationalUnit> orgUnit = importedOrgUnits.stream().filter(ou -> ou.getSymbol().equals(ouDto.getSymbol())).findFirst();
                if (orgUnit.isPresent()) {
                    if (ouDto.getDirectorPosition() != null) {
                        Optional<Position> dirPosition = importedPositions.stream()
                                .filter(p -> p.getSymbol().equals(ouDto.getDirectorPosition().getSymbol()))
                                .findFirst();
                        if (dirPosition.isPresent()) {
                            orgUnit.get().setDirectorPosition(dirPosition.get());
                        } else {
                            throw new IllegalArgumentException("Position " + ouDto.getDirectorPosition().getSymbol() + "not exist in imported positions");
                        }
                    } else {
                        orgUnit.get().setDirectorPosition(null);
                    }
                    
                    structureService.updateOrganizationalUnit(orgUnit.get());
                    log.trace("[CONFIG TRANSFER] Director position {} for org unit {} updated", ouDto.getDirectorPosition() != null ? ouDto.getDirectorPosition().getName() : "null", ouDto.getMetadata().getDisplayValue());
                } else {
                    throw new IllegalArgumentException("Organizational unit " + ouDto.getSymbol() + "not exist in imported organizational units");
                }
            }
        }
    }
    
}
