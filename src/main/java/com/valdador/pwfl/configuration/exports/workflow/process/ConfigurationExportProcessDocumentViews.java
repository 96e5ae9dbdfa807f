/*
 * Exports the document views of one process. From a list already loaded for all processes, it
 * keeps the views whose process definition id matches, then converts them together with the full
 * list of document classes.
 */
package com.valdador.pwfl.configuration.exports.workflow.process;

import com.talrarex.database.documentViews.DocumentViewsTable;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoDocumentView;
import com.valdador.pwfl.configuration.workflow.process.ConfigurationDtoDocumentViewConverter;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Picks one process's document views out of those assigned to processes, each naming its document
 * class.
 */
@Component
class ConfigurationExportProcessDocumentViews {

	@Autowired
	private DocumentClassService documentClassService;

	/**
	 * processDefId must not be null, because equals is called on it; a view whose own id is null
	 * simply does not match.
	 */
	public List<ConfigurationDtoDocumentView> exportConfiguration(String processDefId, List<DocumentViewsTable> docViewsAssignToProcesses) {
		List<DocumentViewsTable> processViews = docViewsAssignToProcesses.stream()
				.filter(v -> processDefId.equals(v.getProc_def_id()))
				.collect(Collectors.toList());
		// Asks the service for every document class on each call, so each process exported repeats
		// that lookup.
		return ConfigurationDtoDocumentViewConverter.convertToDto(processViews, documentClassService.getAll());
	}
}
