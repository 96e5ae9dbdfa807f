/*
 * Rejects an import whose archive lists more than one device under the same device name. validate
 * returns an empty list when the archive or its devices container is null, or when the device list
 * is empty. Otherwise it hands the list to the duplicate check, which adds at most one error.
 */
package com.valdador.pwfl.configuration.validators.imports.archive;

import static com.valdador.pwfl.configuration.validators.ConfigurationTransferValidationResult.error;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDevice;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDevicesContainer;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidationErrorType;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidationResult;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidatorElement;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.CollectionsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ConfigurationImportValidatorDevices implements ConfigurationTransferValidatorElement {

    @Override
    public List<ConfigurationTransferValidationResult> validate(ConfigurationDtoRoot config) {
        List<ConfigurationTransferValidationResult> errors = new ArrayList<>();
        if (config.getArchive() == null) {
            return errors;
        }
        ConfigurationDtoDevicesContainer devices = config.getArchive().getDevices();
        if (devices != null && devices.getList().size() > 0) {
            validDevicesNameDuplicates(devices.getList(), errors);

        }
        return errors;
    }

    /**
     * Maps each device to its name and lets CollectionsUtils.findDuplicates pick the repeated
     * ones. All of them go into a single DEVICES_DUPLICATE error, joined with commas and no space.
     * Example: if findDuplicates reports {A, C}, the message carries A,C.
     */
    private void validDevicesNameDuplicates(List<ConfigurationDtoDevice> devices, List<ConfigurationTransferValidationResult> errors) {
        Set<String> duplicates = CollectionsUtils.findDuplicates(devices.stream().map(ConfigurationDtoDevice::getDeviceName));
        if (duplicates.size() > 0) {
            String msg = MessageHelper.getMessage("CONFIG_TRANSFER_IMPORT_VALIDATOR_DEVICES_DUPLICATE", new Object[]{String.join(",", duplicates)});
            errors.add(error(ConfigurationTransferValidationErrorType.DEVICES_DUPLICATE, msg));
        }
    }
}
