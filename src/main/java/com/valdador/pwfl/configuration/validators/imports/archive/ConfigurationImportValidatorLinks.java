/*
 * Rejects an import whose archive contains links sharing a name. validate returns an empty list if
 * the archive or its links container is null or the link list is empty. Otherwise the links pass
 * through one duplicate-name check, which adds at most one error.
 */
package com.valdador.pwfl.configuration.validators.imports.archive;

import static com.valdador.pwfl.configuration.validators.ConfigurationTransferValidationResult.error;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoLink;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoLinksContainer;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidationErrorType;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidationResult;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidatorElement;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.CollectionsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ConfigurationImportValidatorLinks implements ConfigurationTransferValidatorElement {

    @Override
    public List<ConfigurationTransferValidationResult> validate(ConfigurationDtoRoot config) {
        List<ConfigurationTransferValidationResult> errors = new ArrayList<>();
        if (config.getArchive() == null) {
            return errors;
        }
        ConfigurationDtoLinksContainer links = config.getArchive().getLinks();
        if (links != null && links.getList().size() > 0) {
            // The list is fetched again through config.getArchive().getLinks() rather than through
            // the local variable links.
            validLinksNameDuplicates(config.getArchive().getLinks().getList(), errors);
        }
        return errors;
    }

    /**
     * Compares links by getName only and takes the repeated names from
     * CollectionsUtils.findDuplicates. They are joined with commas, no spaces, into a single
     * LINK_DUPLICATE error. Example: a reported set {L1} yields a message naming L1.
     */
    private void validLinksNameDuplicates(List<ConfigurationDtoLink> links, List<ConfigurationTransferValidationResult> errors) {
        Set<String> duplicates = CollectionsUtils.findDuplicates(links.stream().map(ConfigurationDtoLink::getName));
        if (duplicates.size() > 0) {
            String msg = MessageHelper.getMessage("CONFIG_TRANSFER_IMPORT_VALIDATOR_LINKS_DUPLICATE", new Object[]{String.join(",", duplicates)});
            errors.add(error(ConfigurationTransferValidationErrorType.LINK_DUPLICATE, msg));
        }
    }
}
