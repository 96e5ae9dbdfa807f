/*
 * Imports document classes from configuration DTOs, together with their indexes, actions, rights,
 * protections and condition protections. Each DTO is converted, optionally linked to a directory
 * of the same import by name, and matched by name against the classes loaded from storage. A match
 * goes into the result as the stored entity. A new class is created, its children are added and
 * its name is audited. Children follow a fixed order: indexes first, then mapIndexes pairs the
 * exported index ids with the ids stored now, then actions and condition protections use that map
 * to rewrite index ids in their values.
 */
package com.valdador.pwfl.configuration.archive;

import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassAction;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentClassIndexDao;
import com.valdador.pwfl.archive.DocumentClassProtection;
import com.valdador.pwfl.archive.DocumentClassProtectionDao;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentProtection;
import com.valdador.pwfl.archive.DocumentProtectionDao;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.converters.archive.ConfigurationDtoDocumentClassActionConverter;
import com.valdador.pwfl.configuration.converters.archive.ConfigurationDtoDocumentClassConditionProtectionConverter;
import com.valdador.pwfl.configuration.converters.archive.ConfigurationDtoDocumentClassConverter;
import com.valdador.pwfl.configuration.converters.archive.ConfigurationDtoDocumentClassIndexConverter;
import com.valdador.pwfl.configuration.converters.archive.ConfigurationDtoDocumentClassIndexPatternConverter;
import com.valdador.pwfl.configuration.converters.archive.ConfigurationDtoDocumentClassProtectionConverter;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClass;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClassAction;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClassConditionProtection;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClassIndex;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClassIndexPattern;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClassProtection;
import com.valdador.pwfl.configuration.dto.common.right.ConfigurationDtoRight;
import com.valdador.pwfl.configuration.right.ConfigurationImportSystemRights;
import com.valdador.pwfl.configuration.validators.common.archive.ConfigurationTransferValidatorDocumentClasses;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Component
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class ConfigurationImportDocumentClasses {

	private static final Logger log = LoggerFactory.getLogger(ConfigurationImportDocumentClasses.class);
	private final DocumentClassService documentClassService;
	private final DocumentClassIndexDao documentClassIndexDao;
	private final ConfigurationImportSystemRights importRights;
	private final DocumentClassProtectionDao docClassProtectionDao;
	private final DocumentProtectionDao documentProtectionDao;

	/**
	 * The directory is linked only when the DTO's directory part is present and selected. A name
	 * not found among importedDirectories throws IllegalArgumentException, which by Spring's
	 * default rules rolls back the transaction.
	 */
	@Transactional
	public List<DocumentClass> importConfiguration(List<ConfigurationDtoDocumentClass> docClassesDto,
						List<Directory> importedDirectories, ConfigurationTransferAudit importAudit) {
		List<DocumentClass> importedDocClasses = new ArrayList<>();
		// Read even when the DTO list is empty, and only once, so classes created in this loop are
		// not in it; two DTOs with the same name would both be created.
		List<DocumentClass> docClassesInBase = documentClassService.getAll("indexes", "actions", "directory");
		if (CollectionUtils.isNotEmpty(docClassesDto)) {
			for (ConfigurationDtoDocumentClass dcDto : docClassesDto) {
				DocumentClass dc = ConfigurationDtoDocumentClassConverter.convertToEntity(dcDto);
				if (dcDto.getDocClassDirectory() != null && dcDto.getDocClassDirectory().getMetadata().isSelected()) {
					Optional<Directory> dir = importedDirectories.stream().filter(d -> d.getDirectoryName()
							.equals(dcDto.getDocClassDirectory().getDirectoryName())).findFirst();
					if (dir.isPresent()) {
						dc.setDirectory(dir.get());
					}
					else throw new IllegalArgumentException("Directory " + dcDto.getDocClassDirectory().getDirectoryName()
							+ "not exist in imported directories");
				}
				Optional<DocumentClass> dcInBase = docClassesInBase.stream().filter(
						d -> d.getName().equals(dc.getName())
				).findAny();
				if (dcInBase.isPresent()) {
					dcDto.getMetadata().setCanBeOverride(false);
					if (dcDto.getMetadata().isCanBeOverride()) {
						dcInBase.get().setName(dc.getName());
						dcInBase.get().setCipherAlgorithm(dc.getCipherAlgorithm());
						dcInBase.get().setCompressing(dc.isCompressing());
						dcInBase.get().setShowByLink(dc.isShowByLink());
						dcInBase.get().setDescription(dc.getDescription());
						dcInBase.get().setEncoding(dc.isEncoding());
						dcInBase.get().setExpiration(dc.getExpiration());
						dcInBase.get().setExpirationType(dc.getExpirationType());
						dcInBase.get().setFtsServerId(dc.getFtsServerId());
						dcInBase.get().setIndexing(dc.isIndexing());
						dcInBase.get().setKeyLength(dc.getKeyLength());
						dcInBase.get().setOrderId(dc.getOrderId());
						dcInBase.get().setIconColor(dc.getIconColor());
						dcInBase.get().setIconName(dc.getIconName());
						dcInBase.get().setDirectory(dc.getDirectory());
						documentClassService.updateDocumentClass(dcInBase.get());
						log.trace("[CONFIG TRANSFER] Doc class {} updated", dcDto.getMetadata().getDisplayValue());
						if (CollectionUtils.isNotEmpty(dcInBase.get().getIndexes())) {
							dcInBase.get().getIndexes().forEach(dci -> documentClassService.removeIndexFromDocumentClass(
									dcInBase.get().getId(), dci.getName())
							);
						}
						if (CollectionUtils.isNotEmpty(dcInBase.get().getActions())) {
							dcInBase.get().getActions().forEach(ac -> documentClassService
									.deleteDocumentClassAction(ac.getId()));
						}
						dc.setId(dcInBase.get().getId());
						importIndexes(dcDto, dc);
						Map<Long, Long> indexesMap = mapIndexes(dcDto, dc.getId());
						importActions(dcDto, dc, indexesMap);
						importRights(dcDto, dc);
						importProtections(dcDto, dc);
						importConditionProtections(dcDto, dc, indexesMap);
					}
					importedDocClasses.add(dcInBase.get());
				}
				else {
					// Every child step below keys on dc.getId() after this call.
					documentClassService.createDocumentClass(dc);
					log.trace("[CONFIG TRANSFER] Doc class {} created", dcDto.getMetadata().getDisplayValue());
					// Indexes must be stored before mapIndexes runs, because it pairs DTO indexes
					// with the indexes it reads from storage.
					importIndexes(dcDto, dc);
					Map<Long, Long> indexesMap = mapIndexes(dcDto, dc.getId());
					importActions(dcDto, dc, indexesMap);
					importRights(dcDto, dc);
					importProtections(dcDto, dc);
					importConditionProtections(dcDto, dc, indexesMap);
					importedDocClasses.add(dc);
					// Only created classes are audited; matched ones are only added to the result.
					importAudit.addElement(ConfigurationTransferAudit.ElementType.DOC_CLASSES, dc.getName());
				}
			}
		}
		return importedDocClasses;
	}

	/**
	 * Does nothing unless the DTO has an index part marked selected. Patterns are converted with
	 * the new index passed as their owner, and each index is added through the service by class
	 * id, not saved directly.
	 */
	private void importIndexes(ConfigurationDtoDocumentClass dcDto, DocumentClass dc) {
		if (dcDto.getIndexes() != null && dcDto.getIndexes().getMetadata().isSelected()) {
			for (ConfigurationDtoDocumentClassIndex indexDto : dcDto.getIndexes().getList()) {
				DocumentClassIndex index = ConfigurationDtoDocumentClassIndexConverter.convertToEntity(indexDto);
				if (indexDto.getPatterns() != null) {
					List<ConfigurationDtoDocumentClassIndexPattern> patternsDto = indexDto
							.getPatterns().getList();
					index.setPatterns(ConfigurationDtoDocumentClassIndexPatternConverter.convertToEntity(patternsDto, index));
				}
				documentClassService.addIndexToDocumentClass(dc.getId(), index);
				log.trace("[CONFIG TRANSFER] Doc class {} index {} added", dcDto.getMetadata().getDisplayValue(), index.getName());
			}
		}
	}

	/**
	 * Each action's value2 is rewritten with indexesMap before it is added, so index ids in it
	 * point at this class's stored indexes.
	 */
	private void importActions(ConfigurationDtoDocumentClass dcDto, DocumentClass dc, Map<Long, Long> indexesMap) {
		if (dcDto.getActions() != null && dcDto.getActions().getMetadata().isSelected()) {
			for (ConfigurationDtoDocumentClassAction actionDto : dcDto.getActions().getList()) {
				DocumentClassAction action = ConfigurationDtoDocumentClassActionConverter.convertToEntity(actionDto);
				rewriteIndexesId(action, indexesMap);
				documentClassService.addActionToDocumentClass(dc.getId(), action);
				log.trace("[CONFIG TRANSFER] Doc class {} action {} added", dcDto.getMetadata().getDisplayValue(), action.getName());
			}
		}
	}

	/**
	 * Pairs DTO and stored indexes by name and maps the DTO id to the stored id; for example, DTO
	 * index 7 "Amount" and stored index 40 "Amount" give {7=40}. All stored indexes of the class
	 * are read (offset 0, limit Integer.MAX_VALUE). The map is built even when the index part is
	 * not selected, and is empty when that part is null. If two stored indexes share a name, the
	 * later one wins.
	 */
	@Transactional
	public Map<Long, Long> mapIndexes(ConfigurationDtoDocumentClass dcDto, Long docClassId) {
		Map<Long, Long> indexesMap = new HashMap<>();
		if (dcDto.getIndexes() == null) {
			return indexesMap;
		}
		List<DocumentClassIndex> indexes = documentClassIndexDao.findByProperty("documentClass.id", docClassId, 0, Integer.MAX_VALUE);
		for (ConfigurationDtoDocumentClassIndex dtoIndex : dcDto.getIndexes().getList()) {
			for (DocumentClassIndex index : indexes) {
				if (dtoIndex.getName().equals(index.getName())) {
					indexesMap.put(dtoIndex.getId(), index.getId());
				}
			}
		}
		return indexesMap;
	}

	/**
	 * A null value2, or one the validator does not recognise as an index mapping, is left
	 * unchanged.
	 */
	private void rewriteIndexesId(DocumentClassAction action, Map<Long, Long> indexesMap) {
		String value = action.getValue2();
		if (value != null && ConfigurationTransferValidatorDocumentClasses.isIndexMapping(value)) {
			action.setValue2(newActionIndexMapping(indexesMap, value));
			return;
		}
	}

	/**
	 * Splits on "&" into "id=value" pairs and swaps each id through the map. For example,
	 * "7=a&9=b" with {7=40} becomes "40=a&9=b": ids without a mapping are kept, and a non-numeric
	 * id makes parseLong throw NumberFormatException.
	 */
	private String newActionIndexMapping(Map<Long, Long> indexesMap, String value) {
		List<String> newIndexMapping = new ArrayList<>();
		String[] indexMapping = value.split("&");
		for (String mapping : indexMapping) {
			String[] splittedMapping = mapping.split("=");
			String oldId = splittedMapping[0];
			Long newId = indexesMap.get(Long.parseLong(oldId));
			newIndexMapping.add((newId != null ? newId.toString() : oldId) + "=" + splittedMapping[1]);
		}
		return StringUtils.collectionToDelimitedString(newIndexMapping, "&");
	}

	/**
	 * Changes the level of each DTO right in place before handing it to the rights importer, so
	 * the DTO no longer holds the original level afterwards.
	 */
	private void importRights(ConfigurationDtoDocumentClass docClassDto, DocumentClass docClass) {
		if (docClassDto.getRights() != null && docClassDto.getRights().getMetadata().isSelected()) {
			for (ConfigurationDtoRight right : docClassDto.getRights().getList()) {
				// Every case-insensitive occurrence of the class name is replaced by the new class
				// id. Pattern.quote keeps characters in the name literal. For example, name
				// "Invoices", id 42 and level "read:INVOICES" give "read:42".
				String correctRightLevel = right.getLevel().replaceAll("(?i)" + Pattern.quote(String.valueOf(docClassDto.getName())), String.valueOf(docClass.getId()));
				right.setLevel(correctRightLevel);
				importRights.importRight(right);
			}
		}
	}

	/**
	 * The class id in each protection's key is overwritten with this class's id before the
	 * protection is saved straight through the DAO.
	 */
	private void importProtections(ConfigurationDtoDocumentClass docClassDto, DocumentClass docClass) {
		if (docClassDto.getProtections() != null && docClassDto.getProtections().getMetadata().isSelected()) {
			for (ConfigurationDtoDocumentClassProtection protectionConnection : docClassDto.getProtections().getList()) {
				DocumentClassProtection docClassProtection = ConfigurationDtoDocumentClassProtectionConverter.convertToEntity(protectionConnection);
				docClassProtection.getPk().setDocClassId(docClass.getId());
				docClassProtectionDao.save(docClassProtection);
				log.trace("[CONFIG TRANSFER] Doc class {} protection {} ({}) added",
						docClassDto.getMetadata().getDisplayValue(), protectionConnection.getResourceId(), protectionConnection.isGroup() ? "group" : "user");
			}
		}
	}

	/**
	 * Each condition protection is tied to this class, and its condition is rewritten with the
	 * same index map used for actions before it is saved.
	 */
	private void importConditionProtections(ConfigurationDtoDocumentClass docClassDto, DocumentClass docClass, Map<Long, Long> indexesMap) {
		if (docClassDto.getConditionProtections() != null && docClassDto.getConditionProtections().getMetadata().isSelected()) {
			for (ConfigurationDtoDocumentClassConditionProtection conditionProtection : docClassDto.getConditionProtections().getList()) {
				DocumentProtection docProtection = ConfigurationDtoDocumentClassConditionProtectionConverter.convertToEntity(conditionProtection);
				docProtection.setDocumentClass(docClass);
				rewriteIndexesId(docProtection, indexesMap);
				documentProtectionDao.save(docProtection);
				log.trace("[CONFIG TRANSFER] Doc class {} condition protection {} ({}) added",
						docClassDto.getMetadata().getDisplayValue(), conditionProtection.getCondition(), conditionProtection.getConditionType());
			}
		}
	}

	/**
	 * A null or blank condition is left as it is.
	 */
	private void rewriteIndexesId(DocumentProtection docProtection, Map<Long, Long> indexesMap) {
		String value = docProtection.getCondition();
		if (org.apache.commons.lang3.StringUtils.isNotBlank(value)) {
			// Every "idx000<digits>" token is looked up whole and replaced once. For example,
			// "idx0001 > 5 and idx00012 > 5" with {1=40, 12=41} becomes "idx00040 > 5 and
			// idx00041 > 5".
			Pattern pattern = Pattern.compile("idx000(\\d+)");
			Matcher matcher = pattern.matcher(value);
			docProtection.setCondition(matcher.replaceAll(match -> {
				// The digits after "idx000" are parsed as a Long, so a digit run too long for a
				// Long throws NumberFormatException.
				Long newId = indexesMap.get(Long.valueOf(match.group(1)));
				// A token without a mapping is kept unchanged.
				return newId != null ? "idx000" + newId : match.group(0);
			}));
		}
	}
}
