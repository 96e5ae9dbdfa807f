/*
 * Creates link rows between one imported process and document classes. Each class name is matched
 * against importedDocClasses, then against every stored link. Nothing is written when the section
 * is missing or not selected.
 */
package com.valdador.pwfl.configuration.imports.workflow.process;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcess;
import com.valdador.pwfl.workflow.process.ProcessDocumentClass;
import com.valdador.pwfl.workflow.process.ProcessDocumentClassDao;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Links the process to the document classes that it names, among those imported; a class that
 * was not imported, or a link that stands already, is passed over.
 */
@Component
public class ConfigurationImportProcessDocumentClasses {

	@Autowired
	private ProcessDocumentClassDao processDocumentClassDao;

	@Transactional
	public void importConfiguration(ConfigurationDtoProcess processDto, List<DocumentClass> importedDocClasses) {
		if (processDto.getDocClasses() == null || !processDto.getDocClasses().getMetadata().isSelected()) {
			return;
		}
		// The links of every process are loaded once, before the loop. Links saved inside the loop
		// are not added to this list, so a class name listed twice yields two saved links.
		List<ProcessDocumentClass> linksInBase = processDocumentClassDao.getAll();
		for (String docClassName : processDto.getDocClasses().getList()) {
			// Matching is by exact, case-sensitive name, and the first imported class with that
			// name is used.
			Optional<DocumentClass> docClass = importedDocClasses.stream().filter(dc -> dc.getName().equals(docClassName)).findFirst();
			if (docClass.isEmpty() || linksInBase.stream().anyMatch(link -> processDto.getProcessDefId().equals(link.getProcessDefId())
					&& docClass.get().getId().equals(link.getDocclass().getId()))) {
				continue;
			}
			ProcessDocumentClass link = new ProcessDocumentClass();
			link.setProcessDefId(processDto.getProcessDefId());
			link.setDocclass(docClass.get());
			processDocumentClassDao.save(link);
		}
	}
}
