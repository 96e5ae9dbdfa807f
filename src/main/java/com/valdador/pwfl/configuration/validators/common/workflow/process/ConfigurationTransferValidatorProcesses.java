/*
 * Checks that every workflow process in a configuration refers only to document classes and users
 * that the same configuration defines. validate walks the processes and runs three lookups for
 * each one, against the archive's document classes and the users container. All three lookups
 * append to one shared error list. Each lookup gathers the missing names for its process into a
 * set and adds at most one error, so a process yields zero to three errors. Nothing is checked
 * unless the workflow's processes section is present and its metadata is marked selected.
 */
package com.valdador.pwfl.configuration.validators.common.workflow.process;

import static com.valdador.pwfl.configuration.validators.ConfigurationTransferValidationResult.error;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoArchiveContainer;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoUsersContainer;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoDocumentView;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcess;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidationErrorType;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidationResult;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidatorElement;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ConfigurationTransferValidatorProcesses implements ConfigurationTransferValidatorElement {

    @Override
    public List<ConfigurationTransferValidationResult> validate(ConfigurationDtoRoot config) {
        // Returned empty when the processes section is absent or not selected, so an unselected
        // section never produces errors.
        List<ConfigurationTransferValidationResult> errors = new ArrayList<>();
        if (config.getWorkflow() == null || config.getWorkflow().getProcesses() == null
                || !config.getWorkflow().getProcesses().getMetadata().isSelected()) {
            return errors;
        }
        List<ConfigurationDtoProcess> processes = config.getWorkflow().getProcesses().getList();
        if (processes.size() > 0) {
            // For each process the checks run as process doc classes, then view users, then view
            // doc classes, and the error list keeps that order process by process.
            for (ConfigurationDtoProcess process : processes) {
                validProcessDocClassesExist(process, config.getArchive(), errors);
                validViewUsersExist(process, config.getUsers(), errors);
                validViewDocClassExist(process, config.getArchive(), errors);
            }
        }
        return errors;
    }

    /**
     * Adds one PROCESS_VIEW_USER_NOT_EXIST error listing every view user id that matches no
     * userName in the users container. Blank ids are skipped, and a null users container makes
     * every non-blank id missing. Example: views with ids a, b, a against users [b] give the set
     * {a}, so one error names a and the process definition id.
     */
    private void validViewUsersExist(ConfigurationDtoProcess process, ConfigurationDtoUsersContainer users, List<ConfigurationTransferValidationResult> errors) {
        if (process.getDocumentViews() == null) {
            return;
        }
        // A set, so an id used by several views is reported once; HashSet gives the joined names
        // no fixed order.
        Set<String> usersNotExist = new HashSet<>();
        for (ConfigurationDtoDocumentView view : process.getDocumentViews().getList()) {
            if (StringUtils.isNotBlank(view.getUserId()) && (users == null || users.getList().stream().noneMatch(u -> u.getUserName().equals(view.getUserId())))) {
                usersNotExist.add(view.getUserId());
            }
        }
        if (CollectionUtils.isNotEmpty(usersNotExist)) {
            String msg = MessageHelper.getMessage("CONFIG_TRANSFER_VALIDATOR_PROCESS_VIEW_USER_NOT_EXIST", new Object[]{String.join(", ", usersNotExist), process.getProcessDefId()});
            errors.add(error(ConfigurationTransferValidationErrorType.PROCESS_VIEW_USER_NOT_EXIST, msg));
        }
    }

    /**
     * Every name in the process's own doc class list must equal, case-sensitively, the name of an
     * archive doc class. With no archive or no archive doc class list, every name counts as
     * missing. Blank names are not skipped here.
     */
    private void validProcessDocClassesExist(ConfigurationDtoProcess process, ConfigurationDtoArchiveContainer archive, List<ConfigurationTransferValidationResult> errors) {
        if (process.getDocClasses() == null) {
            return;
        }
        Set<String> docClassesNotExist = new HashSet<>();
        for (String docClass : process.getDocClasses().getList()) {
            if (archive == null || archive.getDocClasses() == null || archive.getDocClasses().getList().stream().noneMatch(dc -> dc.getName().equals(docClass))) {
                docClassesNotExist.add(docClass);
            }
        }
        if (CollectionUtils.isNotEmpty(docClassesNotExist)) {
            String msg = MessageHelper.getMessage("CONFIG_TRANSFER_VALIDATOR_PROCESS_DOC_CLASS_NOT_EXIST", new Object[]{String.join(", ", docClassesNotExist), process.getProcessDefId()});
            errors.add(error(ConfigurationTransferValidationErrorType.PROCESS_DOC_CLASS_NOT_EXIST, msg));
        }
    }

    private void validViewDocClassExist(ConfigurationDtoProcess process, ConfigurationDtoArchiveContainer archive, List<ConfigurationTransferValidationResult> errors) {
        if (process.getDocumentViews() == null) {
            return;
        }
        Set<String> docClassesNotExist = new HashSet<>();
        for (ConfigurationDtoDocumentView view : process.getDocumentViews().getList()) {
            // Only a null doc class is skipped; an empty or blank value is still looked up and
            // reported if no archive doc class has that name.
            if (view.getDocClass() != null && (archive == null || archive.getDocClasses() == null || archive.getDocClasses().getList().stream().noneMatch(dc -> dc.getName().equals(view.getDocClass())))) {
                docClassesNotExist.add(view.getDocClass());
            }
        }
        if (CollectionUtils.isNotEmpty(docClassesNotExist)) {
            String msg = MessageHelper.getMessage("CONFIG_TRANSFER_VALIDATOR_PROCESS_VIEW_DOC_CLASS_NOT_EXIST", new Object[]{String.join(", ", docClassesNotExist), process.getProcessDefId()});
            errors.add(error(ConfigurationTransferValidationErrorType.PROCESS_VIEW_DOC_CLASS_NOT_EXIST, msg));
        }
    }
}
