/*
 * Runs a fixed set of element validators over one configuration root and collects everything they
 * return into a shared list. The constructor registers users, positions, org units, directories,
 * document classes, links and processes, in that order. validate calls them in the same order, so
 * results appear grouped by validator. Callers call validate, then success or getErrors; validate
 * returns this so these calls can be chained.
 */
package com.valdador.pwfl.configuration.validators;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.validators.common.archive.ConfigurationTransferValidatorDirectories;
import com.valdador.pwfl.configuration.validators.common.archive.ConfigurationTransferValidatorDocumentClasses;
import com.valdador.pwfl.configuration.validators.common.archive.ConfigurationTransferValidatorLinks;
import com.valdador.pwfl.configuration.validators.common.structure.ConfigurationTransferValidatorOrgUnits;
import com.valdador.pwfl.configuration.validators.common.structure.ConfigurationTransferValidatorPositions;
import com.valdador.pwfl.configuration.validators.common.user.ConfigurationTransferValidatorUsers;
import com.valdador.pwfl.configuration.validators.common.workflow.process.ConfigurationTransferValidatorProcesses;

import java.util.ArrayList;
import java.util.List;

public abstract class ConfigurationTransferValidatorBase {

    /**
     * Accumulates across calls: a second validate on the same instance appends to the earlier
     * results instead of replacing them.
     */
    protected List<ConfigurationTransferValidationResult> errors = new ArrayList<>();
    protected List<ConfigurationTransferValidatorElement> validators = new ArrayList<>();

    public ConfigurationTransferValidatorBase() {
        this.validators.add(new ConfigurationTransferValidatorUsers());
        this.validators.add(new ConfigurationTransferValidatorPositions());
        this.validators.add(new ConfigurationTransferValidatorOrgUnits());
        this.validators.add(new ConfigurationTransferValidatorDirectories());
        this.validators.add(new ConfigurationTransferValidatorDocumentClasses());
        this.validators.add(new ConfigurationTransferValidatorLinks());
        this.validators.add(new ConfigurationTransferValidatorProcesses());
    }

    public ConfigurationTransferValidatorBase validate(ConfigurationDtoRoot config) {
        for (ConfigurationTransferValidatorElement validator : this.validators) {
            this.errors.addAll(validator.validate(config));
        }
        return this;
    }

    public boolean success() {
        // True only when no validator returned any entry at all, since every returned result is
        // added whatever its state.
        return this.errors.size() == 0;
    }

    public List<ConfigurationTransferValidationResult> getErrors() {
        return errors;
    }
}
