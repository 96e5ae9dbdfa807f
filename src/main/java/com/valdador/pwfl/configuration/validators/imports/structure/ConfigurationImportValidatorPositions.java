/*
 * Reports imported positions whose symbols repeat, as one error that names every repeated symbol.
 * validate reaches the positions only through the structure section and skips an absent container
 * or an empty list. The private check adds at most one error to the list that validate created and
 * returns.
 */
package com.valdador.pwfl.configuration.validators.imports.structure;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoPosition;
import com.valdador.pwfl.configuration.dto.structure.ConfigurationDtoPositionsContainer;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidationErrorType;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidationResult;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidatorElement;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.CollectionsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ConfigurationImportValidatorPositions implements ConfigurationTransferValidatorElement {

    @Override
    public List<ConfigurationTransferValidationResult> validate(ConfigurationDtoRoot config) {
        List<ConfigurationTransferValidationResult> errors = new ArrayList<>();

        // A configuration without a structure section is not an error here. The call simply
        // returns the empty list.
        if (config.getStructure() != null) {
            ConfigurationDtoPositionsContainer positions = config.getStructure().getPositions();
            if (positions != null && positions.getList().size() > 0) {
                validPositionSymbolDuplicates(positions.getList(), errors);
            }
        }
        return errors;
    }

    private void validPositionSymbolDuplicates(List<ConfigurationDtoPosition> positions, List<ConfigurationTransferValidationResult> errors) {
        // Example: positions with symbols P1, P2, P1 give {P1}. One POSITIONS_DUPLICATE error then
        // carries "P1", and several repeated symbols would be comma-joined into that same single
        // message.
        Set<String> duplicates = CollectionsUtils.findDuplicates(positions.stream().map(ConfigurationDtoPosition::getSymbol));
        if (duplicates.size() > 0) {
            String msg = MessageHelper.getMessage("CONFIG_TRANSFER_IMPORT_VALIDATOR_POSITIONS_DUPLICATE", new Object[]{String.join(",", duplicates)});
            errors.add(ConfigurationTransferValidationResult.error(ConfigurationTransferValidationErrorType.POSITIONS_DUPLICATE, msg));
        }
    }
}
