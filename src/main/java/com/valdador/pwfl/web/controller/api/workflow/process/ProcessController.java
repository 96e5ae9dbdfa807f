/*
 * Handles the REST endpoints under "/processes": one process's history and context, a process
 * definition's activities, starting a new process, and listing, searching and exporting the
 * process types the logged-in user may start. Access checks for history, context and search go
 * through AuthorizationHelper, which is handed a supplier for the real lookup. The type list from
 * getTypesList feeds both the JSON listing in getTypes and the file export. The export trims the
 * query, filters by exact or substring match, sorts with a collator comparator, then streams the
 * result through ExportService.
 */
package com.valdador.pwfl.web.controller.api.workflow.process;

import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.export.model.ExportColumn;
import com.valdador.pwfl.export.model.ExportColumnBuilder;
import com.valdador.pwfl.export.model.ExportModel;
import com.valdador.pwfl.export.service.ExportService;
import com.valdador.pwfl.form.dto.history.HistoryDto;
import com.valdador.pwfl.form.service.HistoryService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.i18n.xpdl.PackageTranslationHelper;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.util.CollatorInstance;
import com.valdador.pwfl.web.security.AuthorizationHelper;
import com.valdador.pwfl.web.ui.DivanteColor;
import com.valdador.pwfl.web.ui.DivanteIcon;
import com.valdador.pwfl.web.util.SessionUtils;
import com.valdador.pwfl.workflow.process.ProcessDataService;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.ProcessType;
import com.valdador.pwfl.workflow.process.util.CreateProcessResult;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/processes")
public class ProcessController {

	@Autowired
	private AuthorizationHelper authorizationHelper;

	@Autowired
	private HistoryService historyService;

	@Autowired
	private ProcessService processService;

	@Autowired
	private ProcessDataService processDataService;

	@Autowired
	private ExportService exportService;

	@RequestMapping(value = "{processId}/history", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<List<HistoryDto>> get(@PathVariable String processId, @RequestParam(required = false) String rightKey) {
		// The history lookup is wrapped in a lambda so authorizationHelper decides whether to run
		// it; rightKey is optional and is passed on as null when absent.
		return authorizationHelper.ensureProcessAccess(processId, rightKey, () -> historyService.getForProcess(processId));
	}

	@RequestMapping(value = "/definition/{processDefinitionId}/activities", method = RequestMethod.GET)
	@ResponseBody
	public ResponseEntity<List<ActivityDefinitionIdAndNameDto>> getActivitiesByProcessDefinitionId(@PathVariable String processDefinitionId) {
		org.enhydra.shark.xpdl.elements.Package pack = XpdlPackageManager.getInstance().getPackageByProcessDefinitionId(processDefinitionId);
		// A definition id that no loaded package knows yields 400 before any XPDL element is read.
		if (pack == null) {
			return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
		}
		WorkflowProcess workflowProcess = pack.getWorkflowProcess(processDefinitionId);
		List<Activity> activities = workflowProcess.getActivities().toElements();
		// Each activity keeps its definition id and gets a name translated through
		// PackageTranslationHelper, in the order the XPDL activities list gives.
		List<ActivityDefinitionIdAndNameDto> definitions = activities.stream().map(activity -> mapActivitytoDefinitionIdAndName(activity, pack, processDefinitionId))
				.collect(Collectors.toList());
		return new ResponseEntity<>(definitions, HttpStatus.OK);
	}

	@RequestMapping(value = "/create", method = RequestMethod.POST)
	@ResponseBody
	public CreateProcessResult get(@RequestBody ProcessBuilderDefinition definition) {
		// The creator is always overwritten with the session user, so any creator sent in the
		// request body is ignored.
		definition.setCreator(SessionUtils.getLoggedUserName());
		return processService.createProcessWithResult(definition);
	}

	@RequestMapping(value = "types", method = RequestMethod.GET)
	@ResponseBody
	public List<ProcessType> getTypes(@RequestParam( required = false, defaultValue = "false") boolean isMobile) {
		List<ProcessType> processTypesList = getTypesList(isMobile);
		// Icon and colour are read per type from process data with an empty second key; empty
		// values fall back to the DOCUMENT icon and BLUE colour codes.
		for (ProcessType processType : processTypesList) {
			String icon = processDataService.getProcessData(processType.getProcessDefId(), "", "icon");
			String iconColor = processDataService.getProcessData(processType.getProcessDefId(), "", "iconColor");
			processType.setIcon(StringUtils.isEmpty(icon) ? DivanteIcon.DOCUMENT.getCode() : icon);
			processType.setIconColor(StringUtils.isEmpty(iconColor) ? DivanteColor.BLUE.getCode() : iconColor);
		}
		return processTypesList;
	}

	private List<ProcessType> getTypesList(boolean isMobile){
		// Only types the session user may start are listed; with isMobile false the list is
		// returned as the service gave it.
		List<ProcessType> processTypesList = processService.getProcessTypesForUser(SessionUtils.getLoggedUserName());
		if (isMobile) {
			// Filters the list in place, so the service's list must allow removal.
			processTypesList.removeIf(processType -> {
				// A blank "allowMobile" keeps the type; otherwise Boolean.parseBoolean decides, so
				// "false" or "yes" both remove it and only "true" in any case keeps it.
				String allowMobileTextValue = processDataService.getProcessData(processType.getProcessDefId(), "", "allowMobile");
				boolean allowMobile = true;
				if (StringUtils.isNotBlank(allowMobileTextValue)) {
					allowMobile = Boolean.parseBoolean(allowMobileTextValue);
				}
				return !allowMobile;
			});
		} return processTypesList;
	}

	@RequestMapping(value = "types/export/{extension}")
	public void typesExport(
			HttpServletResponse response,
			@RequestParam(value = "query", required = false, defaultValue = "")String rawQuery,
			@RequestParam(required = false, defaultValue = "name")String sortBy,
			@RequestParam(required = false, defaultValue = "ASC")SortDirection sortDirection,
			@PathVariable String extension
	) throws IOException {
		// With EXACT_SEARCH on, the query is only trimmed and matched with equals; otherwise it is
		// lower-cased for the substring match in filterTypes.
		boolean exactSearch =  SystemProperties.getBoolean(DefinedSystemParameter.EXACT_SEARCH);
		String query;
		if (exactSearch) {
			query = rawQuery.trim();
		} else {
			query = rawQuery.trim().toLowerCase();
		}

		List<ProcessType> processTypesList;
		// An empty query under exact search takes the substring path, where contains("") is true
		// for every type, so all types are exported; for example rawQuery "  " exports the full
		// list.
		if (exactSearch && !query.isEmpty()) {
			processTypesList = exactFilterTypes(getTypesList(false), query);
		} else {
			processTypesList = filterTypes(getTypesList(false), query);
		}

		List<ProcessType> sortedProcessTypesList = processTypesList.stream()
				.sorted(comparatorFor(sortBy, sortDirection))
				.collect(Collectors.toList());

		// Both columns take the same sorted list so name and description rows stay aligned.
		List<ExportColumn> columns = Arrays.asList(
				ExportColumnBuilder.create()
						.name(MessageHelper.getMessage("Nazwa_procesu"))
						.data(sortedProcessTypesList)
						.by(ProcessType::getName)
						.build(),
				ExportColumnBuilder.create()
						.name(MessageHelper.getMessage("Opis_procesu"))
						.data(sortedProcessTypesList)
						.by(ProcessType::getDescription)
						.build());

		ExportModel model = ExportModel.builder()
				.title(MessageHelper.getMessage("Twoje_procesy"))
				.columns(columns)
				.build();

		// valueOf throws IllegalArgumentException for an extension that is not an ExportExtension
		// constant, before any header is set.
		ExportExtension extensionEnum = ExportExtension.valueOf(extension.toUpperCase());
		response.setContentType("application/octet-stream");
		// Headers are set before exportService writes to the output stream, since they cannot
		// change once the response is committed.
		response.setHeader("Content-Disposition", String.format("attachment; filename=\"export.%s\"", extensionEnum.getExtension()));
		exportService.export(model, extensionEnum, response.getOutputStream());
	}

	private List<ProcessType> filterTypes(List<ProcessType> types, String query) {
		// Both name and description are lower-cased here, so "  Leave " becomes "leave" and
		// matches a type named "Annual Leave".
		return types.stream().filter(type ->
				type.getName().toLowerCase().contains(query) || type.getDescription().toLowerCase().contains(query)
		)
				.collect(Collectors.toList());
	}

	private List<ProcessType> exactFilterTypes(List<ProcessType> types, String query) {
		// Case-sensitive whole-string match: query "Leave" matches a name "Leave" but not "leave"
		// or "Annual Leave".
		return types.stream().filter(type ->
				type.getName().equals(query) || type.getDescription().equals(query)
		)
				.collect(Collectors.toList());
	}

	/**
	 * Builds a locale-aware comparator on name or description; any other sortBy value throws
	 * IllegalArgumentException, and DESC reverses the chosen order.
	 */
	private Comparator<ProcessType> comparatorFor(String sortBy, SortDirection sortDirection) {
		final Collator collator = CollatorInstance.get();
		Comparator<ProcessType> comparator;
		switch (sortBy) {
			case "name":
				comparator = Comparator.comparing(ProcessType::getName, collator);
				break;
			case "description":
				comparator = Comparator.comparing(ProcessType::getDescription, collator);
				break;
			default:
				throw new IllegalArgumentException();
		}

		if (sortDirection == SortDirection.DESC) {
			return comparator.reversed();
		}
		return comparator;
	}

	/**
	 * This method is as an endpoint to allow user to search for specific process
	 */
	@ResponseBody
	@RequestMapping(value = "types/search")
	public ResponseEntity<List<ProcessType>> getSearchProcessTypes() {
		// Search types come from all process types, not only startable ones, each kept only if the
		// user has search access, then sorted case-insensitively by name rather than with the
		// collator used by the export.
		return authorizationHelper.ensureSearchAccess(() -> processService.getAllProcessTypes(false).stream()
			.filter(processType -> authorizationHelper.hasSearchProcessAccess(processType.getProcessDefId()))
			.sorted((proc1, proc2) -> proc1.getName().compareToIgnoreCase(proc2.getName()))
			.collect(Collectors.toList()));
	}

	@RequestMapping(value = "/context")
	@ResponseBody
	public ResponseEntity<Map<String, Object>> getContext(@RequestParam String processId) {
		// No right key is passed here, so access rests only on the process id.
		return authorizationHelper.ensureProcessAccess(processId, null, () -> processService.getProcessContext(processId));
	}

	private ActivityDefinitionIdAndNameDto mapActivitytoDefinitionIdAndName(Activity activity, org.enhydra.shark.xpdl.elements.Package pack, String processDefinitionId) {
		String activityDefinitionId = activity.getId();
		// The translated name is looked up by package, process definition and activity ids.
		String activityName = PackageTranslationHelper.getActivityName(pack.getId(), processDefinitionId, activityDefinitionId);
		return new ActivityDefinitionIdAndNameDto(activityDefinitionId, activityName);
	}

	@RequestMapping(value = "/types/all", method = RequestMethod.GET)
	@ResponseBody
	public List<ProcessType> getAllTypes() {
		// Returns a new ArrayList copy of the service's list of all process types.
		return new ArrayList<>(processService.getAllProcessTypes(false));
	}
}
