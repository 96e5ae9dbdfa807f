/*
 * Checks the archive's directories for references that do not resolve inside the same
 * configuration. A directory's device must be among the archive's devices, and a directory's root
 * directory must be among the directories themselves. Nothing is checked when the archive or its
 * directory list is missing or empty. Each check groups offending directories by the missing name
 * and reports one error per missing device or root directory.
 */
package com.valdador.pwfl.configuration.validators.common.archive;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDevice;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDevicesContainer;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDirectoriesContainer;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDirectory;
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

public class ConfigurationTransferValidatorDirectories implements ConfigurationTransferValidatorElement {

    @Override
    public List<ConfigurationTransferValidationResult> validate(ConfigurationDtoRoot config) {
        List<ConfigurationTransferValidationResult> errors = new ArrayList<>();

        if (config.getArchive() != null) {
            ConfigurationDtoDirectoriesContainer directories = config.getArchive().getDirectories();
            // The device check still runs when the devices container is null; then every directory
            // that has a device is reported.
            if (directories != null && directories.getList().size() > 0) {
                validDirDeviceExist(directories.getList(), config.getArchive().getDevices(), errors);
                validRootDirExist(directories.getList(), errors);
            }
        }
        return errors;
    }

    private void validDirDeviceExist(List<ConfigurationDtoDirectory> directories, ConfigurationDtoDevicesContainer devices, List<ConfigurationTransferValidationResult> errors) {
        Map<String, Set<String>> deviceNotExistForDir = new HashMap<>();

        for (ConfigurationDtoDirectory dir : directories) {
            if (dir.getDevice() != null) {
                ConfigurationDtoDevice device = dir.getDevice();
                // Membership uses the DTO's equals on the device objects, not a lookup by name.
                if (devices == null || !devices.getList().contains(device)) {
                    // Example: directories A and B both pointing at device D1, which is absent
                    // from the list, give one entry D1 -> {A, B}, reported once as D1 with "A, B".
                    deviceNotExistForDir.computeIfAbsent(device.getDeviceName(), k -> new HashSet<>()).add(dir.getDirectoryName());
                }
            }
        }

        deviceNotExistForDir.forEach((k, v) -> {
            String msg = MessageHelper.getMessage("CONFIG_TRANSFER_VALIDATOR_DIRECTORY_DEVICE_NOT_EXIST", new Object[]{k, v.stream().sorted().collect(Collectors.joining(", "))});
            errors.add(ConfigurationTransferValidationResult.error(ConfigurationTransferValidationErrorType.DIRECTORY_DEVICE_NOT_EXIST, msg));
        });
    }

    private void validRootDirExist(List<ConfigurationDtoDirectory> directories, List<ConfigurationTransferValidationResult> errors) {
        Map<String, Set<String>> rootDirNotExistForDir = new HashMap<>();

        for (ConfigurationDtoDirectory dir : directories) {
            // A root directory counts as present only if an equal directory object is in this same
            // list; a directory with no root is skipped.
            if (dir.getRootDir() != null && !directories.contains(dir.getRootDir())) {
                rootDirNotExistForDir.computeIfAbsent(dir.getRootDir().getDirectoryName(), k -> new HashSet<>()).add(dir.getDirectoryName());
            }
        }

        rootDirNotExistForDir.forEach((k, v) -> {
            // Directory names are sorted before joining, so the message text does not depend on
            // HashSet order.
            String msg = MessageHelper.getMessage("CONFIG_TRANSFER_VALIDATOR_DIRECTORY_ROOT_DIR_NOT_EXIST", new Object[]{k, v.stream().sorted().collect(Collectors.joining(", "))});
            errors.add(ConfigurationTransferValidationResult.error(ConfigurationTransferValidationErrorType.DIRECTORY_ROOT_DIR_NOT_EXIST, msg));
        });
    }
}
