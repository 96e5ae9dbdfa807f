/*
 * Rejects an import whose archive holds directories that share a directory name. validate gives
 * back an empty list when there is no archive, no directories container or an empty directory
 * list. In every other case it runs the one duplicate-name check, and that check adds no more than
 * one error.
 */
package com.valdador.pwfl.configuration.validators.imports.archive;

import static com.valdador.pwfl.configuration.validators.ConfigurationTransferValidationResult.error;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDirectoriesContainer;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDirectory;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidationErrorType;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidationResult;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidatorElement;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.CollectionsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ConfigurationImportValidatorDirectories implements ConfigurationTransferValidatorElement {

    @Override
    public List<ConfigurationTransferValidationResult> validate(ConfigurationDtoRoot config) {
        List<ConfigurationTransferValidationResult> errors = new ArrayList<>();
        if (config.getArchive() == null) {
            return errors;
        }
        ConfigurationDtoDirectoriesContainer directories = config.getArchive().getDirectories();
        if (directories != null && directories.getList().size() > 0) {
            validDirectoryNameDuplicates(directories.getList(), errors);
        }
        return errors;
    }

    /**
     * Only getDirectoryName is compared; other directory fields play no part. Every name
     * CollectionsUtils.findDuplicates returns is placed in one DIRECTORIES_DUPLICATE message,
     * separated by commas without spaces. Example: reported names {X, Y} become X,Y in the message
     * text.
     */
    private void validDirectoryNameDuplicates(List<ConfigurationDtoDirectory> directories, List<ConfigurationTransferValidationResult> errors) {
        Set<String> duplicates = CollectionsUtils.findDuplicates(directories.stream().map(ConfigurationDtoDirectory::getDirectoryName));
        if (duplicates.size() > 0) {
            String msg = MessageHelper.getMessage("CONFIG_TRANSFER_IMPORT_VALIDATOR_DIRECTORIES_DUPLICATE", new Object[]{String.join(",", duplicates)});
            errors.add(error(ConfigurationTransferValidationErrorType.DIRECTORIES_DUPLICATE, msg));
        }
    }
}
