/*
 * For every process listed by a view, builds a PDF summary and stores it as an archive document of
 * a chosen class. execute checks the view and, for FORM generation, the activity, then reads view
 * rows one BUFFER_SIZE page at a time. For each new process, generatePdf writes into one reused
 * temp file, and addDocument uploads that file with indexes taken from the process context through
 * the index mapping. Added documents are tracked so that cancellation or an unexpected error
 * deletes them all through rollback. A failure for a single process is only counted. The temp file
 * and the copied template are deleted in finally.
 */
package com.valdador.pwfl.workflow.summary;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lowagie.text.DocumentException;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemParameterService;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskDefinitionBuilder;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskResult;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTask;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTaskScript;
import com.valdador.pwfl.administration.scheduledtask.context.CancelationHandler;
import com.valdador.pwfl.administration.scheduledtask.context.ProgressHolder;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.MSWordService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.WordTemplateOutputFormat;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.customfile.ComponentFile;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.TempFile;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.summary.pdf.PdfGenerationException;
import com.valdador.pwfl.workflow.summary.pdf.ProcessSummaryPdfGenerationService;
import com.valdador.pwfl.workflow.summary.pdf.ProcessSummaryTranslationHelper;
import com.valdador.pwfl.workflow.view.ViewEvaluator;
import com.valdador.pwfl.workflow.view.ViewResult;
import com.valdador.pwfl.workflow.view.ViewResultRow;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.xpdl.elements.Activities;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.ValidationException;
import org.springframework.beans.factory.annotation.Autowired;

@ScheduledTask
@ScheduledTaskScript("scripts/generate-summary-form.js")
public class GenerateSummaryScheduledTask {
	/**
	 * Page size for view evaluation: rows are fetched at offsets 0, 100, 200 and so on until a
	 * page comes back empty.
	 */
	private static final int BUFFER_SIZE = 100;
	@Autowired
	private MSWordService msWordService;
	@Autowired
	private SystemParameterService systemParameterService;
	@Autowired
	private ViewEvaluator viewEvaluator;
	@Autowired
	private ProcessService processService;
	@Autowired
	private DocumentService documentService;
	@Autowired
	private ProcessSummaryPdfGenerationService pdfGenerationService;
	@Autowired
	private ProcessSummaryTranslationHelper translationHelper;
	@Autowired
	private SummaryService summaryService;

	@Define
	public void definition(ScheduledTaskDefinitionBuilder builder) {
		builder.id("generate-summary-scheduled-task")
				.name("generate_summary_name")
				.description("generate_summary_desc")
				.cancelable()
				.parameter()
				.id("generationType")
				.name("generate_summary_parameter_generation_type_name")
				.description("generate_summary_parameter_generation_type_desc")
				.type(Types.STRING)
				.create()
				.parameter()
				.id("templateFile")
				.name("generate_summary_parameter_template_name")
				.description("generate_summary_parameter_template_desc")
				.type(Types.FILE)
				.optional()
				.create()
				.parameter()
				.id("viewId")
				.name("generate_summary_parameter_view_name")
				.description("generate_summary_parameter_view_desc")
				.type(Types.INTEGER)
				.create()
				.parameter()
				.id("activityDefId")
				.name("generate_summary_parameter_activity_name")
				.description("generate_summary_parameter_activity_desc")
				.type(Types.STRING)
				.create()
				.parameter()
				.id("documentClassId")
				.name("generate_summary_parameter_doc_class_name")
				.description("generate_summary_parameter_doc_class_desc")
				.type(Types.INTEGER)
				.create()
				.parameter()
				.id("locale")
				.name("generate_summary_parameter_locale_name")
				.description("generate_summary_parameter_locale_desc")
				.type(Types.STRING)
				.create()
				.parameter()
				.id("indexMapping")
				.type(Types.STRING)
				.optional()
				.create();
	}

	/**
	 * Returns a non-success result without generating anything when the view yields no process
	 * definition id, or when a FORM run names an activity missing from that definition. Otherwise
	 * it returns counts of generated and failed summaries.
	 */
	public ScheduledTaskResult execute(@Param("generationType") String generationTypeString,
									   @Param("templateFile") ComponentFile templateFile,
									   @Param("viewId") Long viewId,
									   @Param("activityDefId") String activityDefId,
									   @Param("documentClassId") Long documentClassId,
									   @Param("locale") String localeKey,
									   @Param("indexMapping") String indexMappingJson,
									   CancelationHandler cancelationHandler,
									   ProgressHolder progressHolder,
									   Logger logger) throws IOException {
		// valueOf is case-sensitive and throws IllegalArgumentException for anything other than
		// TEMPLATE, FIELD_LIST or FORM, before any file or document is created.
		GenerationType generationType = GenerationType.valueOf(generationTypeString);
		// The key is used only as a language code, so "pl" gives a locale with no country part.
		Locale locale = new Locale(localeKey);
		Optional<String> optionalProcessDefId = summaryService.getProcessDefIdFromView(String.valueOf(viewId));
		if (!optionalProcessDefId.isPresent()) {
			return new ScheduledTaskResult(MessageHelper.getMessage("Widok_musi_miec_wybrany_jeden_typ_procesu", locale), false);
		} else if (generationType == GenerationType.FORM && !hasActivity(optionalProcessDefId.get(), activityDefId)) {
			return new ScheduledTaskResult(MessageHelper.getMessage("Wybrane_zadanie_nie_istnieje_juz_w_procesie", locale), false);
		}

		List<WfDocument> documentsAdded = new ArrayList<>();
		File template = null;
		// The uploaded template is copied to the working directory only for TEMPLATE. Otherwise it
		// stays null, and both generatePdf and the finally block depend on that.
		if (generationType == GenerationType.TEMPLATE) {
			template = getTemplateFile(templateFile);
		}
		// A process can appear on several view rows. These sets ensure each process is generated
		// at most once, and a failed process is not retried on later rows.
		Set<String> summariesGenerated = new HashSet<>();
		Set<String> summariesFailed = new HashSet<>();
		// One temp file is overwritten for every process, so addDocument must read it before the
		// next generatePdf call.
		TempFile temporaryFile = new TempFile();
		try {
			Map<Long, String> indexMappings = getMappings(indexMappingJson);
			// The view is evaluated as admin, and documents are added under the user name admin as
			// well.
			UserContext.activate("admin");
			ViewResult viewResult = viewEvaluator.evaluate(viewId, 0, BUFFER_SIZE, null, FALSE);
			List<ViewResultRow> resultRows = viewResult.getData();
			int start = 0;
			long processed = 0;
			// The total counts rows, not distinct processes, so skipped duplicate rows still
			// advance progress: with a total of 250, progress is 0.5 after 125 rows.
			long toProcess = viewResult.getTotal();
			while (resultRows.size() > 0) {
				for (ViewResultRow resultRow : resultRows) {
					// Cancellation is checked once per row. Every document already added in this
					// run is deleted before the non-success result is returned.
					if (cancelationHandler.isCanceled()) {
						rollback(documentsAdded);
						return new ScheduledTaskResult(MessageHelper.getMessage("generate_summary_pdf_task_canceled", locale), false);
					}
					if (!summariesGenerated.contains(resultRow.getProcessId()) && !summariesFailed.contains(resultRow.getProcessId())) {
						try {
							generatePdf(generationType, resultRow.getProcessId(), resultRow.getProcessDefId(), activityDefId, temporaryFile.getFile(), template, locale);
							WfDocument addedDocument = addDocument(resultRow.getProcessId(), indexMappings, documentClassId, temporaryFile.getFile());
							documentsAdded.add(addedDocument);
							summariesGenerated.add(resultRow.getProcessId());
						} catch (Exception e) {
							logger.error("Wystąpił błąd podczas generowania podsumowania dla procesu: "
									+ resultRow.getProcessId() + " - " + e.getMessage(), e);
							summariesFailed.add(resultRow.getProcessId());
						}
					}
					processed++;
					progressHolder.setProgress((double) processed / toProcess);
				}
				start += BUFFER_SIZE;
				// The loop ends when a page returns no rows.
				resultRows = viewEvaluator.evaluate(viewId, start, BUFFER_SIZE, null, FALSE).getData();
			}
		} catch (Exception e) {
			logger.error("Wystąpił błąd podczas generowania podsumowania procesu: " + e.getMessage(), e);
			rollback(documentsAdded);
			throw e;
		} finally {
			// Runs on every exit path, including the early return on cancellation.
			Files.deleteIfExists(temporaryFile.getFile().toPath());
			if (template != null) {
				Files.deleteIfExists(template.toPath());
			}
		}

		// The counts are of distinct process ids, for example "generated: 3, failed: 1".
		StringBuilder resultBuilder = new StringBuilder();
		resultBuilder.append(MessageHelper.getMessage("generate_summary_pdf_summaries_generated", locale)).append(": ").append(summariesGenerated.size()).append(", ")
				.append(MessageHelper.getMessage("generate_summary_pdf_summaries_failed", locale)).append(": ").append(summariesFailed.size());
		logger.info(resultBuilder);
		return new ScheduledTaskResult(resultBuilder.toString(), true);
	}

	/**
	 * TEMPLATE fills the Word template with a processname mapping (the process name translated for
	 * the locale) and renders it as PDF. FIELD_LIST passes a null activity to the summary
	 * generator, while FORM passes the chosen activity.
	 */
	private void generatePdf(GenerationType generationType, String processId, String processDefId, String activityDefId, File temporaryFile, File template, Locale locale) throws BaseException, ValidationException, DocumentException, IOException, MarshalException, PdfGenerationException {
		switch (generationType) {
			case TEMPLATE:
				Map<String, Object> mappings = new HashMap<>();
				com.valdador.pwfl.workflow.process.Process process = processService.getProcess(processId);
				String processName = translationHelper.getProcessName(process, locale);
				mappings.put("processname", processName);
				msWordService.generateForProcess(temporaryFile, null, processId, mappings, WordTemplateOutputFormat.PDF, template.getAbsolutePath());
				break;
			case FIELD_LIST:
				pdfGenerationService.generate(processId, processDefId, null, temporaryFile, locale, true);
				break;
			case FORM:
				pdfGenerationService.generate(processId, processDefId, activityDefId, temporaryFile, locale, true);
				break;
			default:
				break;
		}
	}

	/**
	 * The document is named after the process, for example 1234 gives 1234.pdf. The input stream
	 * is closed once addDocument returns, so the document service has to read it within that call.
	 */
	private WfDocument addDocument(String processId, Map<Long, String> indexMappings, Long documentClassId, File temporaryFile) throws IOException {
		try (InputStream inputStream = new FileInputStream(temporaryFile)) {
			DocumentDefinition documentDefinition = new DocumentDefinition();
			documentDefinition.setDocumentClassId(documentClassId);
			documentDefinition.setUserName("admin");
			documentDefinition.setIndexes(getIndexes(processId, indexMappings));
			documentDefinition.setInputStream(inputStream);
			documentDefinition.setFileName(processId + ".pdf");
			return documentService.addDocument(documentDefinition);
		}
	}

	/**
	 * Deletes documents in the order they were added.
	 */
	private void rollback(List<WfDocument> documents) {
		for (WfDocument document : documents) {
			documentService.deleteDocument(document);
		}
	}

	/**
	 * A null or blank JSON string gives an empty map, so no indexes are set. Object keys are
	 * parsed as Long, so {"5":"clientName"} maps index 5 to the context variable clientName, and a
	 * non-numeric key makes readValue throw.
	 */
	private Map<Long, String> getMappings(String mappingsJson) throws IOException {
		ObjectMapper objectMapper = new ObjectMapper();
		TypeReference<HashMap<Long, String>> typeRef = new TypeReference<HashMap<Long, String>>() {
		};
		return StringUtils.isNotBlank(mappingsJson) ? objectMapper.readValue(mappingsJson, typeRef) : new HashMap<>();
	}

	/**
	 * Entries with a blank variable name are skipped. A Date value is formatted as yyyy-MM-dd
	 * HH:mm:ss, any other value is passed through unchanged, and a variable missing from the
	 * context puts a null value under its index id.
	 */
	private Map<Long, Object> getIndexes(String processId, Map<Long, String> indexMappings) {
		Map<Long, Object> indexes = new HashMap<>();
		Map<String, Object> processContext = processService.getProcessContext(processId);
		indexMappings.entrySet().stream()
				.filter(entry -> StringUtils.isNotBlank(entry.getValue()))
				.forEach(entry -> {
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					if (processContext.get(entry.getValue()) instanceof Date) {
						indexes.put(entry.getKey(), formatter.format(processContext.get(entry.getValue())));
					} else {
						indexes.put(entry.getKey(), processContext.get(entry.getValue()));
					}
				});
		return indexes;
	}

	private File getTemplateFile(ComponentFile componentFile) throws IOException {
		String workingDir = systemParameterService.getParameter(DefinedSystemParameter.WORKING_DIRECTORY.getKey()).getValueString();
		// A random UUID file name keeps concurrent runs from overwriting each other's template
		// copy.
		File templateFile = Paths.get(workingDir, UUID.randomUUID() + ".docx").toFile();
		try (InputStream inputStream = componentFile.openInputStream()) {
			FileUtils.copyInputStreamToFile(inputStream, templateFile);
		}
		return templateFile;
	}

	/**
	 * Finds the process definition through the XpdlPackageManager package lookup. Returns true
	 * only if some activity has activity type 1 and an id equal to activityDefId, so a null
	 * activityDefId gives false.
	 */
	private boolean hasActivity(String processDefId, String activityDefId) {
		XpdlPackageManager xpdlPackageManager = XpdlPackageManager.getInstance();
		org.enhydra.shark.xpdl.elements.Package processPackage = xpdlPackageManager.getPackageByProcessDefinitionId(processDefId);
		WorkflowProcess workflowProcess = processPackage.getWorkflowProcess(processDefId);
		Activities activities = workflowProcess.getActivities();
		return activities.toElements().stream()
				.anyMatch(activityObject -> {
					Activity activity = (Activity) activityObject;
					return activity.getActivityType() == 1 && activity.getId().equals(activityDefId);
				});
	}

	/**
	 * Constant names must match the generationType parameter string exactly, since execute
	 * converts it with valueOf.
	 */
	private enum GenerationType {
		TEMPLATE, FIELD_LIST, FORM
	}

}
