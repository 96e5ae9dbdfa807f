/*
 * Checks the position part of a transferred configuration for references that point outside it: an
 * org unit missing from the org-unit list, or a higher position missing from the position list.
 * validate runs the org-unit check first and the higher-position check second, and both append to
 * one shared result list. Each check groups the referring position symbols under the symbol of the
 * missing target. It then adds one error per target, with the referring symbols sorted and joined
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

public class ConfigurationTransferValidatorPositions implements ConfigurationTransferValidatorElement {

    @Override
    public List<ConfigurationTransferValidationResult> validate(ConfigurationDtoRoot config) {
        List<ConfigurationTransferValidationResult> errors = new ArrayList<>();

        if (config.getStructure() != null){
            ConfigurationDtoPositionsContainer positions = config.getStructure().getPositions();
            // With no structure section, or a null or empty position list, the result is empty and
            // the org-unit list is never looked at.
            if (positions != null && positions.getList().size() > 0) {
                // The org-unit container may be null here; the check below then reports every
                // position that names an org unit.
                validPositionOrgUnitExist(positions.getList(), config.getStructure().getOrgunits(), errors);
                validPositionHigherPosExist(positions.getList(), errors);
            }
        }

        return errors;
    }

    private void validPositionOrgUnitExist(List<ConfigurationDtoPosition> positions,
                                                                      ConfigurationDtoOrgUnitsContainer orgUnits,
                                                                      List<ConfigurationTransferValidationResult> errors) {
        Map<String, Set<String>> ouNotExistForPos = new HashMap<>();

        for (ConfigurationDtoPosition p : positions) {
            if (p.getOrganizationalUnit() != null) {
                ConfigurationDtoOrgUnit ou = p.getOrganizationalUnit();
                // Found-or-not rests on List.contains and so on the DTO's equals, not on comparing
                // symbols directly.
                if (orgUnits==null || !orgUnits.getList().contains(ou)) {
                    // Positions P1 and P2 that both name a missing unit U are gathered as U ->
                    // {P1, P2}, and a repeated position symbol is kept once.
                    ouNotExistForPos
                            .computeIfAbsent(ou.getSymbol(), k -> new HashSet<>())
                            .add(p.getSymbol());
                }
            }
        }

        // Error order follows the HashMap and is not fixed; only the position symbols inside each
        // message are sorted.
        ouNotExistForPos.forEach((k, v) -> {
            String msg = MessageHelper.getMessage("CONFIG_TRANSFER_VALIDATOR_POSITIONS_ORG_UNIT_NOT_EXIST",
                    k, v.stream().sorted().collect(Collectors.joining(", ")));
            errors.add(ConfigurationTransferValidationResult.error(
                    ConfigurationTransferValidationErrorType.POSITIONS_ORG_UNIT_NOT_EXIST,
                    msg));
        });
    }

    private void validPositionHigherPosExist(List<ConfigurationDtoPosition> positions,
                                             List<ConfigurationTransferValidationResult> errors) {
        Map<String, Set<String>> highPosNotExistForPos = new HashMap<>();

        for (ConfigurationDtoPosition p : positions) {
            // A higher position counts as present only if it is in the same list being checked, so
            // a position with no higher position is skipped.
            if (p.getHigherPosition() != null && !positions.contains(p.getHigherPosition())) {
                highPosNotExistForPos
                        .computeIfAbsent(p.getHigherPosition().getSymbol(), k -> new HashSet<>())
                        .add(p.getSymbol());
            }
        }

        highPosNotExistForPos.forEach((k, v) -> {
            String msg = MessageHelper.getMessage("CONFIG_TRANSFER_VALIDATOR_POSITIONS_HIGHER_POS_NOT_EXIST",
                    k, v.stream().sorted().collect(Collectors.joining(", ")));
            errors.add(ConfigurationTransferValidationResult.error(
                    ConfigurationTransferValidationErrorType.POSITIONS_HIGHER_POS_NOT_EXIST,
                    msg));
        });
    }

}
