/*
 * Builds the import validator by registering separate checks in its constructor, grouped as users,
 * organisational structure, archive, workflow processes and views. Each check is an element whose
 * validate method returns its own error list. The validators list comes from the base class, which
 * decides how the checks are run and how their results are combined.
 */
package com.valdador.pwfl.configuration.validators.imports;

import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidatorBase;
import com.valdador.pwfl.configuration.validators.imports.archive.ConfigurationImportValidatorDevices;
import com.valdador.pwfl.configuration.validators.imports.archive.ConfigurationImportValidatorDirectories;
import com.valdador.pwfl.configuration.validators.imports.archive.ConfigurationImportValidatorDocClasses;
import com.valdador.pwfl.configuration.validators.imports.archive.ConfigurationImportValidatorLinks;
import com.valdador.pwfl.configuration.validators.imports.structure.ConfigurationImportValidatorOrgUnits;
import com.valdador.pwfl.configuration.validators.imports.structure.ConfigurationImportValidatorPositions;
import com.valdador.pwfl.configuration.validators.imports.user.ConfigurationImportValidatorDomains;
import com.valdador.pwfl.configuration.validators.imports.user.ConfigurationImportValidatorGroups;
import com.valdador.pwfl.configuration.validators.imports.user.ConfigurationImportValidatorUsers;
import com.valdador.pwfl.configuration.validators.imports.view.ConfigurationImportValidatorViews;
import com.valdador.pwfl.configuration.validators.imports.workflow.process.ConfigurationImportValidatorProcesses;

public class ConfigurationImportValidator extends ConfigurationTransferValidatorBase {

    /**
     * Registration follows the grouping comments; moving these calls changes the order in which
     * checks sit in the list.
     */
    public ConfigurationImportValidator() {

        // user
        validators.add(new ConfigurationImportValidatorGroups());
        validators.add(new ConfigurationImportValidatorDomains());
        validators.add(new ConfigurationImportValidatorUsers());

        // structure
        validators.add(new ConfigurationImportValidatorPositions());
        validators.add(new ConfigurationImportValidatorOrgUnits());

        // archive
        validators.add(new ConfigurationImportValidatorDirectories());
        // The four archive checks each report only names repeated within their own list, not
        // references between lists.
        validators.add(new ConfigurationImportValidatorDevices());
        validators.add(new ConfigurationImportValidatorDocClasses());
        validators.add(new ConfigurationImportValidatorLinks());

        // workflows
        validators.add(new ConfigurationImportValidatorProcesses());

        // other
        validators.add(new ConfigurationImportValidatorViews());
    }
}
