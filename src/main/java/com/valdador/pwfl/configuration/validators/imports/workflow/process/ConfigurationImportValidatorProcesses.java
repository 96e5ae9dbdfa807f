/*
 * Checks an imported configuration for repeated process definition ids and, within each process,
 * for repeated document template names. Each check adds at most one localized error to the
 * returned list. The list is empty when nothing repeats, or when the configuration has no workflow
 * or no processes.
 */
package com.valdador.pwfl.configuration.validators.imports.workflow.process;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcess;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessDocumentTemplate;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcessesContainer;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidationErrorType;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidationResult;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidatorElement;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.CollectionsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ConfigurationImportValidatorProcesses implements ConfigurationTransferValidatorElement {

    @Override
    public List<ConfigurationTransferValidationResult> validate(ConfigurationDtoRoot config) {
        List<ConfigurationTransferValidationResult> errors = new ArrayList<>();
        if (config.getWorkflow() != null) {
            ConfigurationDtoProcessesContainer processes = config.getWorkflow().getProcesses();
            // Example: processes with ids A, B, A give one PROCESSES_DUPLICATE error naming A. The
            // template checks still run for every process, including the repeated ones.
            if (processes != null && processes.getList().size() > 0) {
                validProcessNameDuplicates(processes.getList(), errors);
                for (ConfigurationDtoProcess process : processes.getList()) {
                    validTemplatesNameDuplicates(process, errors);
                }
            }
        }
        return errors;
    }

    private void validTemplatesNameDuplicates(ConfigurationDtoProcess process, List<ConfigurationTransferValidationResult> errors) {
        if (process.getTemplates() != null) {
            // Templates are optional per process. When present, all repeated names go into one
            // message together with the process definition id, so a process with templates x, x, y
            // yields a single error naming x.
            Set<String> duplicates = CollectionsUtils.findDuplicates(process.getTemplates().getList().stream().map(ConfigurationDtoProcessDocumentTemplate::getTemplateName));
            if (duplicates.size() > 0) {
                String msg = MessageHelper.getMessage("CONFIG_TRANSFER_IMPORT_VALIDATOR_PROCESS_TEMPLATES_DUPLICATE", new Object[] { String.join(",", duplicates), process.getProcessDefId() });
                errors.add(ConfigurationTransferValidationResult.error(ConfigurationTransferValidationErrorType.PROCESS_TEMPLATE_DUPLICATE, msg));
            }

        }
    }

    private void validProcessNameDuplicates(List<ConfigurationDtoProcess> processes, List<ConfigurationTransferValidationResult> errors) {
        // Every id that occurs more than once is joined with commas into a single message rather
        // than reported separately.
        Set<String> duplicates = CollectionsUtils.findDuplicates(processes.stream().map(ConfigurationDtoProcess::getProcessDefId));
        if (duplicates.size() > 0) {
            String msg = MessageHelper.getMessage("CONFIG_TRANSFER_IMPORT_VALIDATOR_PROCESS_NAMES_DUPLICATE", new Object[] { String.join(",", duplicates) });
            errors.add(ConfigurationTransferValidationResult.error(ConfigurationTransferValidationErrorType.PROCESSES_DUPLICATE, msg));
        }
    }

}
