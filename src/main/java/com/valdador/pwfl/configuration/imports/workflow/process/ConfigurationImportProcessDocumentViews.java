/*
 * Adds a process's document views from the DTO when no equivalent view is stored for that process
 * definition. findDocumentView decides equivalence by comparing every stored attribute, and it
 * resolves document class names to ids through the already imported classes. A new view is
 * converted, bound to the process definition id and written through DocumentViewsMethods. Each
 * added view creates its own audit entry under the process definition id, so one process can
 * appear several times.
 */
package com.valdador.pwfl.configuration.imports.workflow.process;

import com.talrarex.database.documentViews.DocumentViewsMethods;
import com.talrarex.database.documentViews.DocumentViewsTable;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.workflow.process.ConfigurationDtoDocumentViewConverter;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoDocumentView;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcess;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ConfigurationImportProcessDocumentViews {

	@Transactional
	public void importConfiguration(ConfigurationDtoProcess processDto, List<DocumentViewsTable> allProcessesViewInBase, List<DocumentClass> importedDocClasses, ConfigurationTransferAudit importAudit) {
		// Nothing is done unless the document views container exists, is selected and holds at
		// least one entry.
		if (processDto.getDocumentViews() != null && processDto.getDocumentViews().getMetadata().isSelected() && CollectionUtils.isNotEmpty(processDto.getDocumentViews().getList())) {
			// The caller has already dropped views without a process id, so getProc_def_id is
			// never null in this filter.
			List<DocumentViewsTable> processDocumentViewsInBase = allProcessesViewInBase.stream()
																		.filter(v -> v.getProc_def_id().equals(processDto.getProcessDefId()))
																		.collect(Collectors.toList());
			
			for (ConfigurationDtoDocumentView viewDto: processDto.getDocumentViews().getList()) {
				Optional<DocumentViewsTable> documentViewInBase = findDocumentView(viewDto, processDocumentViewsInBase, importedDocClasses);
				if (documentViewInBase.isPresent()) {
					viewDto.getMetadata().setCanBeOverride(false);
					if (viewDto.getMetadata().isCanBeOverride()) {

					}
				} else {
					// The converter receives importedDocClasses so the class name in the DTO can
					// become an id.
					DocumentViewsTable view = ConfigurationDtoDocumentViewConverter.convertToEntity(viewDto, importedDocClasses);
					view.setProc_def_id(processDto.getProcessDefId());
					DocumentViewsMethods.addDocumentView(view);
					importAudit.addElement(ConfigurationTransferAudit.ElementType.PROCESSES_DOCUMENT_VIEWS, processDto.getProcessDefId());
				}
			}
		}
	}
	
	/**
	 * Returns the first stored view, in list order, whose name, task definition id, user id, sort
	 * direction, amount, regex, showOn text and document class all equal the DTO's. For task, user
	 * and regex, two nulls count as equal.
	 */
	public static Optional<DocumentViewsTable> findDocumentView(ConfigurationDtoDocumentView viewDto, List<DocumentViewsTable> processDocumentViewsInBase, List<DocumentClass> importedDocClasses) {
		for (DocumentViewsTable view: processDocumentViewsInBase) {
			if (view.getDocument_view_name().equals(viewDto.getDocumentViewName())){
				if ((view.getTask_def_id() == null ? viewDto.getTaskDefId() == null : view.getTask_def_id().equals(viewDto.getTaskDefId()))) {
					if (view.getUser_id() == null ? viewDto.getUserId() == null : view.getUser_id().equals(viewDto.getUserId())) {
						if (view.getIs_descending().equals(viewDto.isDescending()) && view.getAmount().equals(viewDto.getAmount())) {
							if (view.getRegex() == null ? viewDto.getRegex() == null : view.getRegex().equals(viewDto.getRegex())) {
								// showOn is compared through its toString form because the DTO
								// holds it as a string.
								if (view.getShowOn().toString().equals(viewDto.getShowOn())) {
									// Check also doc class
									if (viewDto.getDocClass() != null) {
										Long docClassId = null;
										if (StringUtils.isNotBlank(viewDto.getDocClass())) {
											Optional<DocumentClass> docClass = importedDocClasses.stream().filter(dc -> dc.getName().equals(viewDto.getDocClass())).findFirst();
											if (docClass.isPresent()) {
												docClassId = docClass.get().getId();
											}
										}
										if (view.getDoc_class_id() == null ? docClassId == null : view.getDoc_class_id().equals(docClassId)) {
											return Optional.of(view);
										}
									} else {
										return Optional.of(view);
									}
									
								}
							}
						}
					}
				}
			}
		}
		return Optional.empty();
	}
}
