/*
 * Checks the archive's document classes. Each class's directory must appear among the archive's
 * directories. Each action's value2, when not blank, must be an index mapping whose index ids all
 * exist among that class's own indexes. Both checks are skipped when the archive or its
 * document-class list is missing or empty. Directory problems are grouped by directory name into
 * one error each, while mapping problems produce errors per action.
 */
package com.valdador.pwfl.configuration.validators.common.archive;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDirectoriesContainer;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDirectory;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClass;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClassAction;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClassesContainer;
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
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ConfigurationTransferValidatorDocumentClasses implements ConfigurationTransferValidatorElement {

    @Override
    public List<ConfigurationTransferValidationResult> validate(ConfigurationDtoRoot config) {
        List<ConfigurationTransferValidationResult> errors = new ArrayList<>();

        if (config.getArchive() != null) {
            ConfigurationDtoDocumentClassesContainer docClasses = config.getArchive().getDocClasses();
            if (docClasses != null && docClasses.getList().size() > 0) {
                validDirectoryExist(docClasses.getList(), config.getArchive().getDirectories(), errors);
                validActionIndexes(docClasses.getList(), errors);
            }
        }
        return errors;
    }

    private void validDirectoryExist(List<ConfigurationDtoDocumentClass> docClasses, ConfigurationDtoDirectoriesContainer directories, List<ConfigurationTransferValidationResult> errors) {
        // Keyed by missing directory name; each value collects the names of the classes pointing
        // at it.
        Map<String, Set<String>> dirsNotExistForDc = new HashMap<>();

        for (ConfigurationDtoDocumentClass dc : docClasses) {
            if (dc.getDocClassDirectory() != null) {
                ConfigurationDtoDirectory dir = dc.getDocClassDirectory();
                // With no directories container at all, every class that names a directory is
                // reported.
                if (directories == null || !directories.getList().contains(dir)) {
                    dirsNotExistForDc.computeIfAbsent(dir.getDirectoryName(), k -> new HashSet<>()).add(dc.getName());
                }
            }
        }

        dirsNotExistForDc.forEach((k, v) -> {
            // Class names are joined in HashSet iteration order, unsorted, so their order in the
            // message can vary.
            String msg = MessageHelper.getMessage("CONFIG_TRANSFER_VALIDATOR_DOC_CLASS_DIRECTORY_NOT_EXIST", new Object[]{k, String.join(", ", v)});
            errors.add(ConfigurationTransferValidationResult.error(ConfigurationTransferValidationErrorType.DOC_CLASS_DIRECTORY_NOT_EXIST, msg));
        });
    }

    private void validActionIndexes(List<ConfigurationDtoDocumentClass> docClasses, List<ConfigurationTransferValidationResult> errors) {
        for (ConfigurationDtoDocumentClass dc : docClasses) {
            if (dc.getActions() != null && CollectionUtils.isNotEmpty(dc.getActions().getList())) {
                for (ConfigurationDtoDocumentClassAction action : dc.getActions().getList()) {
                    // Created fresh for each action, so each action yields at most one
                    // index-not-exist error listing all its unknown ids.
                    Set<String> indexesNotExistForAction = new HashSet<>();

                    String value = action.getValue2();
                    // A null or blank value2 is not checked, so such an action produces no error.
                    if (StringUtils.isNotBlank(value)) {
                        if (!isIndexMapping(value)) {
                            // A malformed value gets a single error with an empty string as the
                            // mapping argument, and none of its ids are checked.
                            String msg = MessageHelper.getMessage("CONFIG_TRANSFER_VALIDATOR_DOC_CLASS_WRONG_ACTION_INDEX_MAPPING", new Object[]{"", dc.getName(), action.getName()});
                            errors.add(ConfigurationTransferValidationResult.error(ConfigurationTransferValidationErrorType.DOC_CLASS_WRONG_ACTION_INDEX_MAPPING, msg));
                        } else {
                            // Example: "1=abc&7=x" splits into "1=abc" and "7=x"; if the class has
                            // index ids 1 and 2 only, id 7 finds no match, so the set ends as
                            // {"7"}.
                            String[] indexMapping = value.split("&");
                            for (String mapping : indexMapping) {
                                String[] splittedMapping = mapping.split("=");
                                if (splittedMapping.length < 2) {
                                    String msg = MessageHelper.getMessage("CONFIG_TRANSFER_VALIDATOR_DOC_CLASS_WRONG_ACTION_INDEX_MAPPING", new Object[]{mapping, dc.getName(), action.getName()});
                                    errors.add(ConfigurationTransferValidationResult.error(ConfigurationTransferValidationErrorType.DOC_CLASS_WRONG_ACTION_INDEX_MAPPING, msg));
                                }
                                String indexId = splittedMapping[0];
                                // The id text is parsed to a Long and compared by equals against
                                // each index id of the same class.
                                if (dc.getIndexes().getList().stream().noneMatch(i -> i.getId().equals(Long.parseLong(indexId)))) {
                                    indexesNotExistForAction.add(indexId);
                                }
                            }
                        }
                    }

                    if (CollectionUtils.isNotEmpty(indexesNotExistForAction)) {
                        // Arguments go in the order ids, action, class, unlike the wrong-mapping
                        // message, which takes mapping, class, action.
                        String msg = MessageHelper.getMessage("CONFIG_TRANSFER_VALIDATOR_DOC_CLASS_ACTION_INDEX_NOT_EXIST", new Object[]{String.join(", ", indexesNotExistForAction), action.getName(), dc.getName()});
                        errors.add(ConfigurationTransferValidationResult.error(ConfigurationTransferValidationErrorType.DOC_CLASS_ACTION_INDEX_NOT_EXIST, msg));
                    }
                }
            }
        }
    }

    // Expected form: indexId=value pairs joined with '&', e.g. "1=abc&2=def"
    public static boolean isIndexMapping(String value) {
        // The whole value must match: each pair is one or more digits, '=', then word characters,
        // with no leading, trailing or doubled '&'.
        String patternString = "\\d+=\\w+(&\\d+=\\w+)*";
        Pattern pattern = Pattern.compile(patternString);
        return pattern.matcher(value).matches();
    }
}
