/*
 * Detects imported domains that share a domain name and turns all such names into one error.
 * Unlike the structure validators, validate reads the domain container straight from the
 * configuration root. It runs the check only for a non-empty list, and that check appends to the
 * list validate returns.
 */
package com.valdador.pwfl.configuration.validators.imports.user;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoDomain;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoDomainsContainer;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidationErrorType;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidationResult;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidatorElement;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.CollectionsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ConfigurationImportValidatorDomains implements ConfigurationTransferValidatorElement {

    @Override
    public List<ConfigurationTransferValidationResult> validate(ConfigurationDtoRoot config) {
        List<ConfigurationTransferValidationResult> errors = new ArrayList<>();

        // An absent container or an empty list leaves the result empty. No error is raised for a
        // configuration without domains.
        ConfigurationDtoDomainsContainer domains = config.getDomains();
        if (domains != null && domains.getList().size() > 0) {
            validDomainNameDuplicates(domains.getList(), errors);
        }
        return errors;
    }

    private void validDomainNameDuplicates(List<ConfigurationDtoDomain> domains, List<ConfigurationTransferValidationResult> errors) {
        // Compared by domain name only. Example: names x, y, x, x yield {x}, and x is listed once
        // in the message however often it repeats.
        Set<String> duplicates = CollectionsUtils.findDuplicates(domains.stream().map(ConfigurationDtoDomain::getDomainName));
        if (duplicates.size() > 0) {
            String msg = MessageHelper.getMessage("CONFIG_TRANSFER_IMPORT_VALIDATOR_DOMAINS_DUPLICATE", new Object[]{String.join(",", duplicates)});
            errors.add(ConfigurationTransferValidationResult.error(ConfigurationTransferValidationErrorType.DOMAINS_DUPLICATE, msg));
        }
    }
}
