/*
 * Rejects an import whose archive defines two document classes with the same name. validate stops
 * with an empty list when the archive is null, its doc classes container is null or that
 * container's list is empty. Otherwise it passes the list to the duplicate check, which adds at
 * most one error.
 */
package com.valdador.pwfl.configuration.validators.imports.archive;

import static com.valdador.pwfl.configuration.validators.ConfigurationTransferValidationResult.error;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClass;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClassesContainer;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidationErrorType;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidationResult;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidatorElement;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.CollectionsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ConfigurationImportValidatorDocClasses implements ConfigurationTransferValidatorElement {

    @Override
    public List<ConfigurationTransferValidationResult> validate(ConfigurationDtoRoot config) {
        List<ConfigurationTransferValidationResult> errors = new ArrayList<>();
        if (config.getArchive() == null) {
            return errors;
        }
        ConfigurationDtoDocumentClassesContainer docClasses = config.getArchive().getDocClasses();
        if (docClasses != null && docClasses.getList().size() > 0) {
            validDocClassesNameDuplicates(docClasses.getList(), errors);
        }
        return errors;
    }

    /**
     * Duplicates are found on getName alone and gathered by CollectionsUtils.findDuplicates.
     * However many names repeat, a single DOC_CLASS_DUPLICATE error carries them all, joined by
     * bare commas. Example: a result of {Invoice, Order} shows as Invoice,Order.
     */
    private void validDocClassesNameDuplicates(List<ConfigurationDtoDocumentClass> docClasses, List<ConfigurationTransferValidationResult> errors) {
        Set<String> duplicates = CollectionsUtils.findDuplicates(docClasses.stream().map(ConfigurationDtoDocumentClass::getName));
        if (duplicates.size() > 0) {
            String msg = MessageHelper.getMessage("CONFIG_TRANSFER_IMPORT_VALIDATOR_DOC_CLASS_DUPLICATE", new Object[]{String.join(",", duplicates)});
            errors.add(error(ConfigurationTransferValidationErrorType.DOC_CLASS_DUPLICATE, msg));
        }
    }
}
