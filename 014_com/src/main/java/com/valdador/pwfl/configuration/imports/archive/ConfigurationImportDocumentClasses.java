/*
 * Imports document classes from a transfer configuration into the archive, inside one transaction.
 * For each class DTO the entity is converted, linked by name to a directory imported earlier, and
 * matched by name against the classes stored when the import began. A stored match is added to the
 * result without being created again. A new class is created and then filled in a fixed order:
 * indexes, a map from exported to stored index ids, actions, rights, protection connections and
 * protections. That id map lets action values and protection conditions that name exported index
 * ids point at the indexes just stored.
 */
package com.valdador.pwfl.configuration.imports.archive;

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
import com.valdador.pwfl.configuration.converters.archive.ConfigurationDtoDocumentClassConditionProtectionConnectionConverter;
import com.valdador.pwfl.configuration.converters.archive.ConfigurationDtoDocumentClassConditionProtectionConverter;
import com.valdador.pwfl.configuration.converters.archive.ConfigurationDtoDocumentClassConverter;
import com.valdador.pwfl.configuration.converters.archive.ConfigurationDtoDocumentClassIndexConverter;
import com.valdador.pwfl.configuration.converters.archive.ConfigurationDtoDocumentClassIndexPatternConverter;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClass;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClassAction;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClassConditionProtection;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClassConditionProtectionConnection;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClassIndex;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClassIndexPattern;
import com.valdador.pwfl.configuration.dto.common.right.ConfigurationDtoRight;
import com.valdador.pwfl.configuration.imports.right.ConfigurationImportSystemRights;
import com.valdador.pwfl.configuration.validators.common.archive.ConfigurationTransferValidatorDocumentClasses;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

@Component
public class ConfigurationImportDocumentClasses {

	@Autowired
	private DocumentClassService documentClassService;

	@Autowired
	private DocumentClassIndexDao documentClassIndexDao;

	@Autowired
	private ConfigurationImportSystemRights importRights;

	@Autowired
	private DocumentClassProtectionDao docClassProtectionDao;

	@Autowired
	private DocumentProtectionDao documentProtectionDao;

	/**
	 * Returns the created classes together with the stored classes whose names matched, in DTO
	 * order. importedDirectories must already hold the directories this import brought in, because
	 * a selected directory is looked up only there. The missing-directory exception is a runtime
	 * exception, so the Spring transaction rolls back the classes created before it.
	 */
	@Transactional
	public List<DocumentClass> importConfiguration(List<ConfigurationDtoDocumentClass> docClassesDto,
			List<Directory> importedDirectories,
			ConfigurationTransferAudit importAudit) {

		List<DocumentClass> importedDocClasses = new ArrayList<DocumentClass>();

		// The stored classes are read once before the loop, so a name matches only classes stored
		// before this call; two DTOs carrying the same new name both reach the create branch.
		List<DocumentClass> docClassesInBase = documentClassService.getAll("indexes", "actions", "directory");

		// A null or empty DTO list returns an empty list and creates nothing.
		if (CollectionUtils.isNotEmpty(docClassesDto)) {
			for (ConfigurationDtoDocumentClass dcDto : docClassesDto) {

				DocumentClass dc = ConfigurationDtoDocumentClassConverter.convertToEntity(dcDto);

				// The directory is looked up only when the DTO has one and it is selected for
				// import; otherwise no lookup happens and the directory stays as the converter
				// left it.
				if (dcDto.getDocClassDirectory() != null && dcDto.getDocClassDirectory().getMetadata().isSelected()) {
					Optional<Directory> dir = importedDirectories.stream()
							.filter(d -> d.getDirectoryName().equals(dcDto.getDocClassDirectory().getDirectoryName()))
							.findFirst();
					// For example, a class pointing at directory 'Invoices' when only 'Orders' was
					// imported stops the whole import here.
					if (!dir.isPresent()) {
						throw new IllegalArgumentException("Directory " + dcDto.getDocClassDirectory().getDirectoryName()
								+ " not exist in imported directories");
					}
					dc.setDirectory(dir.get());
				}

				// Matching uses String.equals on the name, so it is case-sensitive; findAny may
				// pick any one of several same-named stored classes.
				Optional<DocumentClass> dcInBase = docClassesInBase.stream()
						.filter(d -> d.getName().equals(dc.getName())).findAny();

				if (dcInBase.isPresent()) {
					// Overriding an existing document class is switched off here
					dcDto.getMetadata().setCanBeOverride(false);
				   if (dcDto.getMetadata().isCanBeOverride()) {
					
						dcInBase.get().setName(dc.getName());
						dcInBase.get().setCipherAlgorithm(dc.getCipherAlgorithm());
						dcInBase.get().setCompressing(dc.isCompressing());
						dcInBase.get().setDescription(dc.getDescription());
						dcInBase.get().setEncoding(dc.isEncoding());
						dcInBase.get().setExpiration(dc.getExpiration());
						dcInBase.get().setExpirationType(dc.getExpirationType());
						dcInBase.get().setFtsServerId(dc.getFtsServerId());
						dcInBase.get().setIndexing(dc.isIndexing());
						dcInBase.get().setKeyLength(dc.getKeyLength());
						dcInBase.get().setOrderId(dc.getOrderId());
						dcInBase.get().setDirectory(dc.getDirectory());
						documentClassService.updateDocumentClass(dcInBase.get());
						if (CollectionUtils.isNotEmpty(dcInBase.get().getIndexes())) {
							dcInBase.get().getIndexes()
									.forEach(dci -> documentClassService.removeIndexFromDocumentClass(
											dcInBase.get().getId(), dci.getName()));
						}
						if (CollectionUtils.isNotEmpty(dcInBase.get().getActions())) {
							dcInBase.get().getActions()
									.forEach(ac -> documentClassService.removeActionFromDocumentClass(
											dcInBase.get().getId(), ac.getName()));
						}

						dc.setId(dcInBase.get().getId());

						importIndexes(dcDto, dc);
						Map<Long, Long> indexesMap = mapIndexes(dcDto, dc.getId());
						importActions(dcDto, dc, indexesMap);
						importRights(dcDto, dc);
						importProtectionConnections(dcDto, dc);
						importProtections(dcDto, dc, indexesMap);						
					}
				   // The stored entity, not the converted one, goes into the result, and no audit
				   // entry is written for it.
				   importedDocClasses.add(dcInBase.get());
				} else {
					// Creation comes first because every later step reads dc.getId() to attach
					// indexes, actions, rights and protections to the new class.
					documentClassService.createDocumentClass(dc);

					// Indexes must be stored before mapIndexes runs, because the map is built from
					// the indexes stored under this class id.
					importIndexes(dcDto, dc);
					// The same map is passed to actions and to protections, so both rewrite
					// exported index ids the same way.
					Map<Long, Long> indexesMap = mapIndexes(dcDto, dc.getId());
					importActions(dcDto, dc, indexesMap);
					importRights(dcDto, dc);
					importProtectionConnections(dcDto, dc);
					importProtections(dcDto, dc, indexesMap);
					importedDocClasses.add(dc);
					// Only newly created classes are recorded in the audit.
					importAudit.addElement(ConfigurationTransferAudit.ElementType.DOC_CLASSES, dc.getName());
				}
			}
		}
		return importedDocClasses;
	}

	/**
	 * Adds each index of a selected group to the stored class through the service; a null group or
	 * one not selected adds nothing.
	 */
	private void importIndexes(ConfigurationDtoDocumentClass dcDto, DocumentClass dc) {
		if (dcDto.getIndexes() != null && dcDto.getIndexes().getMetadata().isSelected()) {
			for (ConfigurationDtoDocumentClassIndex indexDto : dcDto.getIndexes().getList()) {

				DocumentClassIndex index = ConfigurationDtoDocumentClassIndexConverter.convertToEntity(indexDto);

				// Patterns are converted with the index as their owner; an index without a
				// patterns group gets no patterns set here.
				if (indexDto.getPatterns() != null) {
					List<ConfigurationDtoDocumentClassIndexPattern> patternsDto = indexDto.getPatterns().getList();
					index.setPatterns(
							ConfigurationDtoDocumentClassIndexPatternConverter.convertToEntity(patternsDto, index));
				}
				documentClassService.addIndexToDocumentClass(dc.getId(), index);
			}
		}
	}

	/**
	 * Each action's value2 is rewritten to stored index ids before the action is added, so
	 * indexesMap must come from mapIndexes run after importIndexes.
	 */
	private void importActions(ConfigurationDtoDocumentClass dcDto, DocumentClass dc, Map<Long, Long> indexesMap) {
		if (dcDto.getActions() != null && dcDto.getActions().getMetadata().isSelected()) {
			for (ConfigurationDtoDocumentClassAction actionDto : dcDto.getActions().getList()) {
				DocumentClassAction action = ConfigurationDtoDocumentClassActionConverter.convertToEntity(actionDto);
				rewriteIndexesId(action, indexesMap);
				documentClassService.addActionToDocumentClass(dc.getId(), action);
			}
		}
	}

	/**
	 * Maps index ids from the imported configuration to ids of the indexes stored for the document class, matched by name.
	 */
	@Transactional
	public Map<Long, Long> mapIndexes(ConfigurationDtoDocumentClass dcDto, Long docClassId) {
		// For example, a DTO index 'amount' with id 5 and a stored index 'amount' with id 12 give
		// {5→12}; a DTO index whose name matches no stored index is left out of the map. Unlike
		// the import steps, this does not check whether the index group is selected.
		Map<Long, Long> indexesMap = new HashMap<Long, Long>();
		if (dcDto.getIndexes() == null) {
			return indexesMap;
		} else {
			List<DocumentClassIndex> indexes = documentClassIndexDao.findByProperty("documentClass.id", docClassId, 0,
					0);
			for (ConfigurationDtoDocumentClassIndex dtoIndex : dcDto.getIndexes().getList()) {
				for (DocumentClassIndex index : indexes) {
					if (dtoIndex.getName().equals(index.getName())) {
						indexesMap.put(dtoIndex.getId(), index.getId());
					}
				}
			}
		}
		return indexesMap;
	}

	/**
	 * Only a non-null value2 that the validator accepts as an index mapping is rewritten; any
	 * other value is left as it is.
	 */
	private void rewriteIndexesId(DocumentClassAction action, Map<Long, Long> indexesMap) {
		String value = action.getValue2();
		if (value != null && ConfigurationTransferValidatorDocumentClasses.isIndexMapping(value)) {
			action.setValue2(newActionIndexMapping(indexesMap, value));
		} else {
			return;
		}
	}

	// Value has the form "oldId=x&oldId=y"; each old index id is replaced with the new one
	private String newActionIndexMapping(Map<Long, Long> indexesMap, String value) {
		// For example, "5=a&7=b" with the map {5→12, 7→13} becomes "12=a&13=b". Every old id must
		// be numeric; one absent from the map is kept as it is.
		List<String> newIndexMapping = new ArrayList<String>();
		String[] indexMapping = value.split("&");
		for (String mapping : indexMapping) {
			// Reading splittedMapping[1] relies on every pair holding an '='.
			String[] splittedMapping = mapping.split("=");
			String oldId = splittedMapping[0];
			Long newId = indexesMap.get(Long.parseLong(oldId));
			newIndexMapping.add((newId != null ? newId.toString() : oldId) + "=" + splittedMapping[1]);
		}
		// Pairs are joined back with '&' in their original order.
		return StringUtils.collectionToDelimitedString(newIndexMapping, "&");
	}

	/**
	 * Rewrites each selected right so that its level names the new class by id instead of by name,
	 * then imports it through the rights importer; the DTO right objects are changed in place.
	 */
	private void importRights(ConfigurationDtoDocumentClass docClassDto, DocumentClass docClass) {

		if (docClassDto.getRights() != null && docClassDto.getRights().getMetadata().isSelected()) {
			for (ConfigurationDtoRight right : docClassDto.getRights().getList()) {
				// The name is quoted, so characters such as '.' in it match literally, and the
				// match ignores case; for example, with class name 'Invoices' and id 42, each
				// 'invoices' or 'INVOICES' in the level becomes '42'.
				String correctRightLevel = right.getLevel().replaceAll("(?i)" + Pattern.quote(docClassDto.getName()),
						String.valueOf(docClass.getId()));
				right.setLevel(correctRightLevel);

				importRights.importRight(right);
			}
		}
	}

	/**
	 * Saves each selected condition-protection link with the class id in its key set to the new
	 * class; unlike protections, no index id is rewritten here.
	 */
	private void importProtectionConnections(ConfigurationDtoDocumentClass docClassDto, DocumentClass docClass) {
		if (docClassDto.getConditionProtectionConnections() != null
				&& docClassDto.getConditionProtectionConnections().getMetadata().isSelected()) {
			for (ConfigurationDtoDocumentClassConditionProtectionConnection protectionConnection : docClassDto
					.getConditionProtectionConnections().getList()) {
				DocumentClassProtection docClassProtection = ConfigurationDtoDocumentClassConditionProtectionConnectionConverter
						.convertToEntity(protectionConnection);

				docClassProtection.getPk().setDocClassId(docClass.getId());

				docClassProtectionDao.save(docClassProtection);
			}
		}
	}

	/**
	 * Attaches each selected protection to the new class and rewrites index ids in its condition
	 * before saving, so the saved condition refers to the indexes just stored.
	 */
	private void importProtections(ConfigurationDtoDocumentClass docClassDto, DocumentClass docClass,
			Map<Long, Long> indexesMap) {
		if (docClassDto.getConditionProtections() != null
				&& docClassDto.getConditionProtections().getMetadata().isSelected()) {
			for (ConfigurationDtoDocumentClassConditionProtection conditionProtection : docClassDto
					.getConditionProtections().getList()) {
				DocumentProtection docProtection = ConfigurationDtoDocumentClassConditionProtectionConverter
						.convertToEntity(conditionProtection);

				docProtection.setDocumentClass(docClass);
				rewriteIndexesId(docProtection, indexesMap);
				documentProtectionDao.save(docProtection);
			}
		}
	}

	// Each "idx000<indexId>" token of the condition has its old index id replaced with the new one
	private void rewriteIndexesId(DocumentProtection docProtection, Map<Long, Long> indexesMap) {
		// For example, the condition "idx0005 = x and idx00051 = y" with the map {5→12, 51→13}
		// becomes "idx00012 = x and idx00013 = y". Each token is looked up whole and replaced once.
		// Blank conditions, and tokens whose id is absent from the map, are left unchanged.
		String value = docProtection.getCondition();
		if (org.apache.commons.lang3.StringUtils.isNotBlank(value)) {
			docProtection.setCondition(Pattern.compile("idx000(\\d+)").matcher(value).replaceAll(match -> {
				// A digit run too long for a Long makes valueOf throw NumberFormatException.
				Long newId = indexesMap.get(Long.valueOf(match.group(1)));
				return newId != null ? "idx000" + newId : match.group(0);
			}));
		}

	}
}
