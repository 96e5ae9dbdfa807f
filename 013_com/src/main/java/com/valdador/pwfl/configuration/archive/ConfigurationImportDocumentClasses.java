/*
 * Imports document classes from configuration DTOs into the archive, running as one transaction.
 * importConfiguration loads every stored class once, then handles each DTO in turn: a DTO whose
 * name matches a stored class reuses that class and writes nothing for it, while any other DTO
 * creates a new class followed by its indexes, actions, rights, protections, condition protections
 * and file name template. Index ids carried in the DTO are translated to the ids of the newly
 * stored indexes through a map built after the indexes are saved, and that map rewrites index
 * references inside action values and protection conditions. Associations are written last, once
 * every class exists, and are resolved against both new and reused classes.
 */
package com.valdador.pwfl.configuration.archive;

import com.valdador.pwfl.administration.archive.DocumentClassAssociation;
import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassAction;
import com.valdador.pwfl.archive.DocumentClassAssociationService;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentClassIndexDao;
import com.valdador.pwfl.archive.DocumentClassProtection;
import com.valdador.pwfl.archive.DocumentClassProtectionDao;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentProtection;
import com.valdador.pwfl.archive.DocumentProtectionDao;
import com.valdador.pwfl.archive.FileNameTemplate;
import com.valdador.pwfl.archive.FileNameTemplateDao;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClass;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClassAction;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClassAssociation;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClassIndex;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClassIndexPattern;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClassProtection;
import com.valdador.pwfl.configuration.dto.common.right.ConfigurationDtoRight;
import com.valdador.pwfl.configuration.right.ConfigurationImportSystemRights;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * Spring component whose collaborators are all injected through the Lombok-generated constructor;
 * it keeps no state between calls.
 */
@Component
@Slf4j
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class ConfigurationImportDocumentClasses {

    private final DocumentClassService documentClassService;
    private final DocumentClassIndexDao documentClassIndexDao;
    /**
     * Receives each right of a new class after its level has been rewritten to point at the new
     * class id.
     */
    private final ConfigurationImportSystemRights importRights;
    private final DocumentClassProtectionDao docClassProtectionDao;
    private final DocumentProtectionDao documentProtectionDao;
    private final DocumentClassAssociationService documentClassAssociationService;
    private final FileNameTemplateDao fileNameTemplateDao;

    /**
     * Returns the new classes first, then the reused ones, in DTO order within each group; the
     * same list is passed on to association import so associations can target either kind.
     */
    @Transactional
    public List<DocumentClass> importConfiguration(List<ConfigurationDtoDocumentClass> docClassesDto, List<Directory> importedDirectories,
            ConfigurationTransferAudit importAudit) {
        List<DocumentClass> addedDocClasses = new ArrayList<>();
        List<DocumentClass> updatedDocClasses = new ArrayList<>();
        List<DocumentClassIndex> importedIndexes = new ArrayList<>();
        // Stored classes are requested with their indexes, actions and directory because the
        // indexes of a reused class are collected below for association resolution; this query
        // runs even when the DTO list turns out to be empty.
        List<DocumentClass> docClassesInBase = documentClassService.getAll("indexes", "actions", "directory");
        // A null or empty DTO list returns an immutable empty list and writes nothing.
        if (CollectionUtils.isEmpty(docClassesDto)) {
            return List.of();
        }
        for (ConfigurationDtoDocumentClass documentClassToImport : docClassesDto) {
            DocumentClass documentClass = ConfigurationDtoDocumentClassConverter.convertToEntity(documentClassToImport);
            // The directory is set only when the DTO carries one and it is selected; getDirectory
            // throws IllegalArgumentException when its name is not among the imported directories,
            // which ends the whole import.
            if (documentClassToImport.getDocClassDirectory() != null
                    && documentClassToImport.getDocClassDirectory().getMetadata().isSelected()) {
                Directory directory = getDirectory(importedDirectories, documentClassToImport);
                documentClass.setDirectory(directory);
            }
            // Classes are matched by exact, case-sensitive name; if several stored classes share
            // it, any one of them may be picked.
            Optional<DocumentClass> dcInBase = docClassesInBase.stream()
                    .filter(d -> d.getName().equals(documentClass.getName())).findAny();

            if (dcInBase.isPresent()) {
                documentClassToImport.getMetadata().setCanBeOverride(false);
                if (documentClassToImport.getMetadata().isCanBeOverride()) {
                    // TODO Overriding document class isn't supported yet.
                }
                // A class whose name is already stored is not written again; it and its stored
                // indexes are only gathered so that associations of new classes can refer to them.
                updatedDocClasses.add(dcInBase.get());
                importedIndexes.addAll(dcInBase.get().getIndexes());
            } else {
                // Must run first, since every following step reads documentClass.getId() to attach
                // indexes, actions, rights and the rest to the new class.
                documentClassService.createDocumentClass(documentClass);
                log.trace("[CONFIG TRANSFER] Document class {} created", documentClassToImport.getMetadata().getDisplayValue());
                List<DocumentClassIndex> indexes = importIndexes(documentClassToImport, documentClass);
                importedIndexes.addAll(indexes);
                // Built only after importIndexes has stored the indexes, because it reads them
                // back by class id; for example DTO index 7 named "Amount" stored as 52 yields
                // 7→52.
                Map<Long, Long> indexesMap = mapIndexes(documentClassToImport, documentClass.getId());
                importActions(documentClassToImport, documentClass, indexesMap);
                importRights(documentClassToImport, documentClass);
                importProtections(documentClassToImport, documentClass);
                // Uses the same map as importActions, so condition tokens and action values point
                // at the new index ids.
                importConditionProtections(documentClassToImport, documentClass, indexesMap);
                importFileNameTemplate(documentClassToImport, documentClass);

                addedDocClasses.add(documentClass);
                importAudit.addElement(ConfigurationTransferAudit.ElementType.DOC_CLASSES, documentClass.getName());
            }
        }
        List<DocumentClass> importedDocClasses = Stream.concat(addedDocClasses.stream(), updatedDocClasses.stream()).toList();

        // Run after the loop so an association may reference a class imported later in the list.
        importAssociations(docClassesDto, addedDocClasses, importedDocClasses, importedIndexes);
        return importedDocClasses;
    }

    /**
     * Looks the DTO directory up by exact name among the directories imported in the same
     * transfer; the first match wins.
     */
    private Directory getDirectory(List<Directory> importedDirectories, ConfigurationDtoDocumentClass documentClassToImport) {
        if (documentClassToImport.getDocClassDirectory() == null) {
            return null;
        }
        return importedDirectories.stream()
                .filter(d -> d.getDirectoryName().equals(documentClassToImport.getDocClassDirectory().getDirectoryName()))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Directory " + documentClassToImport.getDocClassDirectory()
                        .getDirectoryName() + " does not exist in imported directories"));
    }

    /**
     * Creates each DTO index for the given class and returns the stored entities; a missing or
     * unselected index section returns an immutable empty list.
     */
    private List<DocumentClassIndex> importIndexes(ConfigurationDtoDocumentClass dcDto, DocumentClass dc) {
        if (dcDto.getIndexes() != null && dcDto.getIndexes().getMetadata().isSelected()) {
            List<DocumentClassIndex> importedIndexes = new ArrayList<>();
            for (ConfigurationDtoDocumentClassIndex indexDto : dcDto.getIndexes().getList()) {
                DocumentClassIndex index = ConfigurationDtoDocumentClassIndexConverter.convertToEntity(indexDto);
                // Patterns are converted with the index as their owner before the index is
                // created, so they are stored together with it.
                if (indexDto.getPatterns() != null) {
                    List<ConfigurationDtoDocumentClassIndexPattern> patternsDto = indexDto.getPatterns().getList();
                    index.setPatterns(ConfigurationDtoDocumentClassIndexPatternConverter.convertToEntity(patternsDto, index));
                }
                DocumentClassIndex createdIndex = documentClassService.createDocumentClassIndex(dc.getId(), index);
                importedIndexes.add(createdIndex);
                log.trace("[CONFIG TRANSFER] Document class {} index {} added", dcDto.getMetadata().getDisplayValue(),
                        index.getName());
            }
            return importedIndexes;
        }
        return List.of();
    }

    /**
     * Skipped entirely when the action section is missing or unselected; each action is rewritten
     * and added one at a time to the stored class.
     */
    private void importActions(ConfigurationDtoDocumentClass dcDto, DocumentClass dc, Map<Long, Long> indexesMap) {
        if (dcDto.getActions() != null && dcDto.getActions().getMetadata().isSelected()) {
            for (ConfigurationDtoDocumentClassAction actionDto : dcDto.getActions().getList()) {
                DocumentClassAction action = ConfigurationDtoDocumentClassActionConverter.convertToEntity(actionDto);
                rewriteIndexesId(action, indexesMap);
                documentClassService.addActionToDocumentClass(dc.getId(), action);
                log.trace("[CONFIG TRANSFER] Document class {} action {} added", dcDto.getMetadata().getDisplayValue(),
                        action.getName());
            }
        }
    }

    /**
     * Maps DTO index ids to stored index ids by comparing names; a null index section yields an
     * empty map, so no reference is rewritten later.
     */
    @Transactional
    public Map<Long, Long> mapIndexes(ConfigurationDtoDocumentClass dcDto, Long docClassId) {
        Map<Long, Long> indexesMap = new HashMap<>();
        if (dcDto.getIndexes() == null) {
            return indexesMap;
        }
        // Requests every index of the class, from offset 0 up to Integer.MAX_VALUE entries.
        List<DocumentClassIndex> indexes = documentClassIndexDao.findByProperty("documentClass.id", docClassId, 0, Integer.MAX_VALUE);
        for (var dtoIndex : dcDto.getIndexes().getList()) {
            for (DocumentClassIndex index : indexes) {
                // Each stored index is compared with each DTO index; when two stored indexes share
                // a name, the later one overwrites the earlier in the map.
                if (dtoIndex.getName().equals(index.getName())) {
                    indexesMap.put(dtoIndex.getId(), index.getId());
                }
            }
        }
        return indexesMap;
    }

    /**
     * Only a non-null value that ConfigurationTransferValidatorDocumentClasses recognises as an
     * index mapping is changed; any other value is left unchanged.
     */
    private void rewriteIndexesId(DocumentClassAction action, Map<Long, Long> indexesMap) {
        var value = action.getValue2();
        if (value == null || !ConfigurationTransferValidatorDocumentClasses.isIndexMapping(value)) {
            return;
        }
        action.setValue2(newActionIndexMapping(indexesMap, value));
    }

    /**
     * The value is a list of "id=text" pairs joined by "&"; each left-hand id is replaced through
     * the map. For example "3=a&9=b" with 3→40 becomes "40=a&9=b".
     */
    private String newActionIndexMapping(Map<Long, Long> indexesMap, String value) {
        var newIndexMapping = new ArrayList<String>();
        var indexMapping = value.split("&");
        for (var mapping : indexMapping) {
            var splittedMapping = mapping.split("=");
            var oldId = splittedMapping[0];

            // An old id that is not a key of indexesMap is kept as it is. Keys exist only for DTO
            // indexes whose name matched an index created for this class.
            var newId = indexesMap.get(Long.parseLong(oldId));
            newIndexMapping.add((newId != null ? newId.toString() : oldId) + "=" + splittedMapping[1]);
        }
        // Rejoins the rewritten pairs with "&" in their original order.
        return StringUtils.collectionToDelimitedString(newIndexMapping, "&");
    }

    /**
     * Rights are imported only when their section is present and selected; each right DTO is
     * changed in place before being handed to importRight.
     */
    private void importRights(ConfigurationDtoDocumentClass docClassDto, DocumentClass docClass) {
        if (docClassDto.getRights() != null && docClassDto.getRights().getMetadata().isSelected()) {
            for (ConfigurationDtoRight right : docClassDto.getRights().getList()) {
                // Every occurrence of the class name in the level is replaced by the new class id,
                // ignoring case; Pattern.quote makes the name literal so characters such as "." or
                // "(" in it are not read as regex. A level holding "Invoices" for a class stored
                // as 15 gets "15" there.
                String correctRightLevel =
                        right.getLevel().replaceAll("(?i)" + Pattern.quote(String.valueOf(docClassDto.getName())),
                                String.valueOf(docClass.getId()));
                right.setLevel(correctRightLevel);
                importRights.importRight(right);
            }
        }
    }

    /**
     * Stores each protection of a selected section against the new class by overwriting the
     * docClassId in its key.
     */
    private void importProtections(ConfigurationDtoDocumentClass docClassDto, DocumentClass docClass) {
        if (docClassDto.getProtections() != null && docClassDto.getProtections().getMetadata().isSelected()) {
            for (ConfigurationDtoDocumentClassProtection protectionConnection : docClassDto.getProtections().getList()) {
                DocumentClassProtection docClassProtection =
                        ConfigurationDtoDocumentClassProtectionConverter.convertToEntity(protectionConnection);
                docClassProtection.getPk().setDocClassId(docClass.getId());
                docClassProtectionDao.save(docClassProtection);
                log.trace("[CONFIG TRANSFER] Document class {} protection {} ({}) added", docClassDto.getMetadata().getDisplayValue(),
                        protectionConnection.getResourceId(), protectionConnection.isGroup() ? "group" : "user");
            }
        }
    }

    private void importConditionProtections(
            ConfigurationDtoDocumentClass docClassDto, DocumentClass docClass, Map<Long, Long> indexesMap) {
        // Each condition protection is tied to the new class and has its index tokens rewritten
        // before it is saved, so the stored condition refers to the new index ids.
        if (docClassDto.getConditionProtections() != null && docClassDto.getConditionProtections().getMetadata().isSelected()) {
            for (var conditionProtection : docClassDto.getConditionProtections().getList()) {
                DocumentProtection docProtection =
                        ConfigurationDtoDocumentClassConditionProtectionConverter.convertToEntity(conditionProtection);
                docProtection.setDocumentClass(docClass);
                rewriteIndexesId(docProtection, indexesMap);
                documentProtectionDao.save(docProtection);
                log.trace("[CONFIG TRANSFER] Document class {} condition protection {} ({}) added",
                        docClassDto.getMetadata().getDisplayValue(), conditionProtection.getCondition(),
                        conditionProtection.getConditionType());
            }
        }
    }

    /**
     * Every "idx000<digits>" token is looked up whole and replaced once. For example,
     * "idx0001 > 5 and idx00012 > 5" with 1→40 and 12→41 becomes "idx00040 > 5 and idx00041 > 5".
     * An unmapped token is kept unchanged.
     */
    private void rewriteIndexesId(DocumentProtection docProtection, Map<Long, Long> indexesMap) {
        var value = docProtection.getCondition();
        // A null, empty or whitespace-only condition is saved unchanged.
        if (org.apache.commons.lang3.StringUtils.isNotBlank(value)) {
            // The digit group is greedy, so "idx00012" yields 12, not 1; a digit run too long for
            // a Long makes Long.valueOf throw NumberFormatException.
            var pattern = Pattern.compile("idx000(\\d+)");
            var matcher = pattern.matcher(value);
            docProtection.setCondition(matcher.replaceAll(match -> {
                var newId = indexesMap.get(Long.valueOf(match.group(1)));
                // The returned text is used as a replacement string, where "$" and "\" are
                // special; it holds only letters and digits, so no quoting is needed.
                return newId != null ? "idx000" + newId : match.group(0);
            }));
        }
    }

    private void importAssociations(
            List<ConfigurationDtoDocumentClass> docClassesDto, List<DocumentClass> addedDocClasses,
            List<DocumentClass> importedDocClasses, List<DocumentClassIndex> importedIndexes) {

        // Keeps only DTOs with a selected association section that has at least one selected
        // element and whose name matches a newly added class, so reused classes never get
        // associations written.
        List<ConfigurationDtoDocumentClass> addedDocumentClassesWithAssociations = docClassesDto.stream()
                .filter(docClass -> docClass.getAssociations() != null && docClass.getAssociations().getMetadata().isSelected()
                        && CollectionUtils.isNotEmpty(docClass.getAssociations().getOnlySelectedElements()))
                .filter(docClass -> addedDocClasses.stream()
                        .anyMatch(addedDocClass -> addedDocClass.getName().equals(docClass.getName())))
                .toList();

        for (ConfigurationDtoDocumentClass docClass : addedDocumentClassesWithAssociations) {
            for (ConfigurationDtoDocumentClassAssociation association : docClass.getAssociations().getOnlySelectedElements()) {
                // The converter receives every imported class and index so that parent, child and
                // index references by name can be resolved to stored entities.
                DocumentClassAssociation documentClassAssociation = ConfigurationDtoDocumentClassAssociationConverter.convertToEntity(
                        association, importedDocClasses, importedIndexes);
                documentClassAssociationService.createDocumentClassAssociation(documentClassAssociation);
                log.trace("[CONFIG TRANSFER] Document class {} association with document class {} added", association.getParentClassName(),
                        association.getChildClassName());
            }
        }
    }

    /**
     * Runs only when a template text is present; no selection flag is checked. An existing
     * template for the class is updated, otherwise a new one is built for it.
     */
    private void importFileNameTemplate(ConfigurationDtoDocumentClass docClassDto, DocumentClass docClass) {
        if (docClassDto.getFileNameTemplate() != null && docClassDto.getFileNameTemplate().getTemplate() != null) {
            FileNameTemplate fileNameTemplate = fileNameTemplateDao.findByDocumentClassId(docClass.getId());
            if (fileNameTemplate == null) {
                fileNameTemplate = FileNameTemplate.builder()
                        .documentClass(docClass)
                        .build();
            }
            fileNameTemplate.setTemplate(docClassDto.getFileNameTemplate().getTemplate());
            // A template without an id has never been stored and is saved; one loaded from the DAO
            // carries an id and is updated instead.
            if (fileNameTemplate.getId() == null) {
                fileNameTemplateDao.save(fileNameTemplate);
            } else {
                fileNameTemplateDao.update(fileNameTemplate);
            }
            log.trace("[CONFIG TRANSFER] Document class {} file name template added", docClassDto.getMetadata().getDisplayValue());
        }
    }
}
