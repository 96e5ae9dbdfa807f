/*
 * Checks the org-unit part of a transferred configuration for references that point outside it: a
 * higher org unit missing from the org-unit list, or a director position missing from the position
 * list. validate runs both checks in turn, and each appends to one shared result list, so all
 * hierarchy errors come before all director-position errors. Each check first groups the symbols
 * of the referring units under the symbol of the missing target. It then emits one error per
 * missing target, whose message names the target and lists the referring units sorted and joined
 * with ", ".
 */
package com.valdador.pwfl.configuration.validators.common.structure;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoOrgUnit;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoOrgUnitsContainer;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoPosition;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoPositionsContainer;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidationErrorType;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidationResult;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidatorElement;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class ConfigurationTransferValidatorOrgUnits implements ConfigurationTransferValidatorElement {

    @Override
    public List<ConfigurationTransferValidationResult> validate(ConfigurationDtoRoot config) {
        List<ConfigurationTransferValidationResult> errors = new ArrayList<>();

        // With no structure section, or a null or empty org-unit list, nothing is checked and an
        // empty list is returned.
        if (config.getStructure() != null){
            ConfigurationDtoOrgUnitsContainer orgUnits = config.getStructure().getOrgunits();
            if (orgUnits != null && orgUnits.getList().size() > 0) {
                validOrgUnitHigherOrgUnit(orgUnits.getList(), errors);
                // The positions container is passed on as it is, even when null.
                validOrgUnitDirectorPositionExist(orgUnits.getList(), config.getStructure().getPositions(), errors);
            }
        }

        return errors;
    }

    private void validOrgUnitHigherOrgUnit(List<ConfigurationDtoOrgUnit> orgUnits,
                                                                          List<ConfigurationTransferValidationResult> errors) {
        Map<String, Set<String>> highOuNotExistForOu = new HashMap<>();

        for (ConfigurationDtoOrgUnit ou : orgUnits) {
            // Membership uses List.contains, so it rests on the DTO's equals; units without a
            // higher unit are skipped.
            if (ou.getHigherOrganizationalUnit() != null && !orgUnits.contains(ou.getHigherOrganizationalUnit())) {
                // Keyed by the missing parent's symbol, with a HashSet of child symbols, so a
                // repeated child symbol is listed once; for example, units A and B both under a
                // missing X give X -> {A, B}.
                highOuNotExistForOu
                        .computeIfAbsent(ou.getHigherOrganizationalUnit().getSymbol(), k -> new HashSet<>())
                        .add(ou.getSymbol());
            }
        }

        // Errors come out in HashMap order, which is not fixed, but the children are sorted, so X
        // from the example yields the message arguments X and "A, B".
        highOuNotExistForOu.forEach((k, v) -> {
            String msg = MessageHelper.getMessage("CONFIG_TRANSFER_VALIDATOR_ORG_UNITS_HIGHER_ORG_UNIT_NOT_EXIST",
                    k, v.stream().sorted().collect(Collectors.joining(", ")));
            errors.add(ConfigurationTransferValidationResult.error(
                    ConfigurationTransferValidationErrorType.ORG_UNITS_HIGHER_ORG_UNIT_NOT_EXIST,
                    msg));
        });
    }

    private void validOrgUnitDirectorPositionExist(List<ConfigurationDtoOrgUnit> orgUnits,
                                                   ConfigurationDtoPositionsContainer positions,
                                                   List<ConfigurationTransferValidationResult> errors) {
        Map<String, Set<String>> dirPosNotExistForOu = new HashMap<>();

        for (ConfigurationDtoOrgUnit ou : orgUnits) {
            if (ou.getDirectorPosition() != null) {
                ConfigurationDtoPosition p = ou.getDirectorPosition();
                // A null positions container means no director position can be found, so every
                // unit that has a director position is reported.
                if (positions==null || !positions.getList().contains(p)) {
                    dirPosNotExistForOu
                            .computeIfAbsent(p.getSymbol(), k -> new HashSet<>())
                            .add(ou.getSymbol());
                }
            }
        }

        dirPosNotExistForOu.forEach((k, v) -> {
            String msg = MessageHelper.getMessage("CONFIG_TRANSFER_VALIDATOR_ORG_UNITS_DIR_POS_NOT_EXIST",
                    k, v.stream().sorted().collect(Collectors.joining(", ")));
            errors.add(ConfigurationTransferValidationResult.error(
                    ConfigurationTransferValidationErrorType.ORG_UNITS_DIR_POS_NOT_EXIST,
                    msg));
        });
    }

}
