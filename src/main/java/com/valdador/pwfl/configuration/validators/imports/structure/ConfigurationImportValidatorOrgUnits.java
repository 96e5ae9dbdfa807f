/*
 * Checks the org units of an imported configuration for repeated symbols. Any repeats are reported
 * together as a single error. validate starts an empty result list and looks for the unit list
 * under the structure section. It passes the list on only when it has entries, and the duplicate
 * check adds at most one error to that same list.
 */
package com.valdador.pwfl.configuration.validators.imports.structure;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoOrgUnit;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoOrgUnitsContainer;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidationErrorType;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidationResult;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidatorElement;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.CollectionsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ConfigurationImportValidatorOrgUnits implements ConfigurationTransferValidatorElement {

    @Override
    public List<ConfigurationTransferValidationResult> validate(ConfigurationDtoRoot config) {
        // Created fresh on each call so results never carry over. It comes back empty when the
        // structure, the unit container or its list has nothing in it.
        List<ConfigurationTransferValidationResult> errors = new ArrayList<>();

        if (config.getStructure() != null) {
            ConfigurationDtoOrgUnitsContainer orgUnits = config.getStructure().getOrgunits();
            if (orgUnits != null && orgUnits.getList().size() > 0) {
                validOrgUnitSymbolDuplicates(orgUnits.getList(), errors);
            }
        }
        return errors;
    }

    private void validOrgUnitSymbolDuplicates(List<ConfigurationDtoOrgUnit> ous, List<ConfigurationTransferValidationResult> errors) {
        // Example: symbols A, B, A, C, B give {A, B}, so the message argument reads "A,B" in the
        // set's iteration order, with no space after the comma.
        Set<String> duplicates = CollectionsUtils.findDuplicates(ous.stream().map(ConfigurationDtoOrgUnit::getSymbol));
        if (duplicates.size() > 0) {
            String msg = MessageHelper.getMessage("CONFIG_TRANSFER_IMPORT_VALIDATOR_ORG_UNITS_DUPLICATE", new Object[]{String.join(",", duplicates)});
            errors.add(ConfigurationTransferValidationResult.error(ConfigurationTransferValidationErrorType.ORG_UNITS_DUPLICATE, msg));
        }
    }
}
