/*
 * Checks each archive link's connections against the archive's document classes and against the
 * link's own indexes. For every connection it looks up the document class by name. If the class is
 * absent it records the class as missing; if the class lacks an index with the connection's class
 * index name, it records that name. Separately, it records a non-blank link index name that is
 * absent from the link's indexes. Index problems are reported per link during the loop, while
 * missing classes are gathered across all links and reported after it, so they come last in the
 * result list.
 */
package com.valdador.pwfl.configuration.validators.common.archive;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClass;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClassesContainer;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoLink;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoLinkConnection;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoLinksContainer;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidationErrorType;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidationResult;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidatorElement;
import com.valdador.pwfl.i18n.MessageHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ConfigurationTransferValidatorLinks implements ConfigurationTransferValidatorElement {

    @Override
    public List<ConfigurationTransferValidationResult> validate(ConfigurationDtoRoot config) {
        List<ConfigurationTransferValidationResult> errors = new ArrayList<>();

        if (config.getArchive() != null) {
            ConfigurationDtoLinksContainer links = config.getArchive().getLinks();
            if (links != null && links.getList().size() > 0) {
                validConnectDocClassesAndIndexes(links.getList(), config.getArchive().getDocClasses(), errors);
            }
        }

        return errors;
    }

    private void validConnectDocClassesAndIndexes(List<ConfigurationDtoLink> links, ConfigurationDtoDocumentClassesContainer docClasses, List<ConfigurationTransferValidationResult> errors) {
        // Shared across links: missing class name -> names of the links whose connections use it,
        // giving one error per missing class.
        Map<String, Set<String>> docClassesNotExist = new HashMap<>();

        for (ConfigurationDtoLink link : links) {
            if (link.getConnections() != null && CollectionUtils.isNotEmpty(link.getConnections().getList())) {
                // These two are per link, so a link's index errors mention only that link.
                Set<String> indexesNotExist = new HashSet<>();
                Map<String, Set<String>> docClassesIndexesNotExist = new HashMap<>();

                for (ConfigurationDtoLinkConnection connection : link.getConnections().getList()) {
                    if (docClasses != null) {
                        // Lookup is by exact name, and the first match wins if names repeat.
                        Optional<ConfigurationDtoDocumentClass> docClass = docClasses.getList().stream().filter(dc -> dc.getName().equals(connection.getDocumentClassName())).findFirst();
                        if (docClass.isPresent()) {
                            if (docClass.get().getIndexes().getList().stream().noneMatch(i -> i.getName().equals(connection.getDocumentClassIndexName()))) {
                                docClassesIndexesNotExist.computeIfAbsent(connection.getDocumentClassName(), k -> new HashSet<>()).add(connection.getDocumentClassIndexName());
                            }
                        } else {
                            docClassesNotExist.computeIfAbsent(connection.getDocumentClassName(), k -> new HashSet<>()).add(link.getName());
                        }
                    } else {
                        // With no document classes container, every connection's class is reported
                        // missing.
                        docClassesNotExist.computeIfAbsent(connection.getDocumentClassName(), k -> new HashSet<>()).add(link.getName());
                    }

                    // A null or blank link index name is not checked. When set, it must exist in
                    // the link's indexes, and a link with no indexes container reports it.
                    if (StringUtils.isNotBlank(connection.getLinkIndexName()) && (link.getIndexes() == null || link.getIndexes().getList().stream().noneMatch(i -> i.getName().equals(connection.getLinkIndexName())))) {
                        indexesNotExist.add(connection.getLinkIndexName());
                    }
                }

                if (CollectionUtils.isNotEmpty(indexesNotExist)) {
                    String msg = MessageHelper.getMessage("CONFIG_TRANSFER_VALIDATOR_LINK_CONNECTION_INDEX_NOT_EXIST", new Object[]{String.join(", ", indexesNotExist), link.getName()});
                    errors.add(ConfigurationTransferValidationResult.error(ConfigurationTransferValidationErrorType.LINK_CONNECTION_INDEX_NOT_EXIST, msg));
                }

                // Example: link L1 whose connection names class Invoice, which exists but has no
                // index num, yields Invoice -> {num} and one error with arguments num, Invoice,
                // L1.
                docClassesIndexesNotExist.forEach((k, v) -> {
                    String msg = MessageHelper.getMessage("CONFIG_TRANSFER_VALIDATOR_LINK_CONNECTION_DOC_CLASS_INDEX_NOT_EXIST", new Object[]{v.stream().sorted().collect(Collectors.joining(", ")), k, link.getName()});
                    errors.add(ConfigurationTransferValidationResult.error(ConfigurationTransferValidationErrorType.LINK_CONNECTION_DOC_CLASS_INDEX_NOT_EXIST, msg));
                });
            }
        }

        docClassesNotExist.forEach((k, v) -> {
            // Link names are sorted so the message is stable; the indexes-not-exist message above
            // joins its set unsorted.
            String msg = MessageHelper.getMessage("CONFIG_TRANSFER_VALIDATOR_LINK_CONNECTION_DOC_CLASS_NOT_EXIST", new Object[]{k, v.stream().sorted().collect(Collectors.joining(", "))});
            errors.add(ConfigurationTransferValidationResult.error(ConfigurationTransferValidationErrorType.LINK_CONNECTION_DOC_CLASS_NOT_EXIST, msg));
        });
    }

}
