/*
 * Finds imported users that share a user name and reports all such names in one error. validate
 * reads the user container from the configuration root and runs the check only for a non-empty
 * list. The check adds at most one USERS_DUPLICATE result to the returned list.
 */
package com.valdador.pwfl.configuration.validators.imports.user;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoUser;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoUsersContainer;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidationErrorType;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidationResult;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidatorElement;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.CollectionsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ConfigurationImportValidatorUsers implements ConfigurationTransferValidatorElement {

    @Override
    public List<ConfigurationTransferValidationResult> validate(ConfigurationDtoRoot config) {
        List<ConfigurationTransferValidationResult> errors = new ArrayList<>();

        // The same container is also read by the views validator to match view owners. Here an
        // absent or empty container simply yields no errors.
        ConfigurationDtoUsersContainer users = config.getUsers();
        if (users != null && users.getList().size() > 0) {
            validUserNameDuplicates(users.getList(), errors);
        }
        return errors;
    }

    private void validUserNameDuplicates(List<ConfigurationDtoUser> users, List<ConfigurationTransferValidationResult> errors) {
        // Example: user names jan, eva, jan give {jan}, and the single error message argument is
        // "jan".
        Set<String> duplicates = CollectionsUtils.findDuplicates(users.stream().map(ConfigurationDtoUser::getUserName));
        if (duplicates.size() > 0) {
            String msg = MessageHelper.getMessage("CONFIG_TRANSFER_IMPORT_VALIDATOR_USERS_DUPLICATE", new Object[]{String.join(",", duplicates)});
            errors.add(ConfigurationTransferValidationResult.error(ConfigurationTransferValidationErrorType.USERS_DUPLICATE, msg));
        }
    }
}
