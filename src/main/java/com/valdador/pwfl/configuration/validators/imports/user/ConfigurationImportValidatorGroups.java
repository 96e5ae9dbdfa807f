/*
 * Looks for imported groups whose names repeat and reports them as a single error. validate takes
 * the group container from the configuration root and calls the check only when the list has
 * entries. The check adds at most one GROUPS_DUPLICATE result to the list that validate returns.
 */
package com.valdador.pwfl.configuration.validators.imports.user;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoGroup;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoGroupsContainer;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidationErrorType;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidationResult;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidatorElement;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.CollectionsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ConfigurationImportValidatorGroups implements ConfigurationTransferValidatorElement {

    @Override
    public List<ConfigurationTransferValidationResult> validate(ConfigurationDtoRoot config) {
        List<ConfigurationTransferValidationResult> errors = new ArrayList<>();

        // A missing container and an empty list are treated alike. Both produce no errors.
        ConfigurationDtoGroupsContainer groups = config.getGroups();
        if (groups != null && groups.getList().size() > 0) {
            validGroupNameDuplicates(groups.getList(), errors);
        }
        return errors;
    }

    private void validGroupNameDuplicates(List<ConfigurationDtoGroup> groups, List<ConfigurationTransferValidationResult> errors) {
        // Example: group names admins, staff, admins give {admins}. Several repeated names would
        // be comma-joined into one message rather than producing separate errors.
        Set<String> duplicates = CollectionsUtils.findDuplicates(groups.stream().map(ConfigurationDtoGroup::getName));
        if (duplicates.size() > 0) {
            String msg = MessageHelper.getMessage("CONFIG_TRANSFER_IMPORT_VALIDATOR_GROUPS_DUPLICATE", new Object[]{String.join(",", duplicates)});
            errors.add(ConfigurationTransferValidationResult.error(ConfigurationTransferValidationErrorType.GROUPS_DUPLICATE, msg));
        }
    }
}
