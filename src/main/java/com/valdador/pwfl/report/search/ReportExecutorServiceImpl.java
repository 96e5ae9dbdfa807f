/*
 * Turns a report id into table results by combining the report's metadata, the search form saved
 * with its view, and the database search. The report's variables give the columns, and the view's
 * form gives the filters and activity flags. The helper returns every row in one call, and each
 * result's variables are matched to the columns by name. All of it runs in one transaction.
 */
package com.valdador.pwfl.report.search;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.talrarex.util.AdvanceSearchResult;
import com.valdador.pwfl.report.ReportService;
import com.valdador.pwfl.report.ReportVariableTableWrapper;
import com.valdador.pwfl.search.AdvanceProcessSearchDBHelper;
import com.valdador.pwfl.search.AdvanceVariableFormBuilder;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SearchFormModelProvider;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.view.ViewService;
import com.valdador.pwfl.view.dto.ViewDto;
import com.valdador.pwfl.view.exception.ViewDoesNotExistException;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Runs a view report: the search of the view that the report is based on, all its rows, each
 * shown in the report's active variables (columns in the order of their positions, under their
 * view names), a cell holding the value that the search displays.
 */
@Service
@Transactional
@AllArgsConstructor(onConstructor_ = @Autowired)
public class ReportExecutorServiceImpl implements ReportExecutorService {

	private final ReportService reportService;
	private final ViewService viewService;
	private final SearchFormModelProvider searchFormModelProvider;
	private final AdvanceVariableFormBuilder advanceVariableFormBuilder;
	private final AdvanceProcessSearchDBHelper advanceProcessSearchDBHelper;

	@Override
	public ReportResults executeReport(Long reportId) {
		// A missing report raises NoSuchElementException, not ReportNotFoundException, and the id
		// is passed to getReport as a string.
		Long viewId = Optional.ofNullable(reportService.getReport(String.valueOf(reportId)))
				.orElseThrow(() -> new NoSuchElementException("Report does not exist: " + reportId)).getViewId();
		// Variables whose active flag is not "on" are dropped. A missing or non-numeric position
		// sorts last as Integer.MAX_VALUE, so positions "2", "x", "1" give the order 1, 2, x, and
		// ties keep their stored order.
		List<ReportVariableTableWrapper> variables = reportService.getVariablesInReport(reportId).stream()
				.filter(variable -> "on".equals(variable.getActive()))
				.sorted(Comparator.comparing(variable -> NumberUtils.toInt(variable.getPosition(), Integer.MAX_VALUE)))
				.collect(Collectors.toList());
		SearchFormModelDto model;
		try {
			// A view id with no view ends the run with ViewDoesNotExistException, while JSON
			// errors from building the model are wrapped in ServiceException.
			ViewDto view = Optional.ofNullable(viewService.getView(viewId)).orElseThrow(() -> new ViewDoesNotExistException(viewId));
			model = searchFormModelProvider.getSearchFormModelFromView(view);
		} catch (JsonProcessingException e) {
			throw new ServiceException(e);
		}
		// Start 0 and limit Integer.MAX_VALUE fetch every row, and a null sort column leaves the
		// rows unsorted. The view id lets the helper choose rights checking.
		CountedResult<AdvanceSearchResult> found = advanceProcessSearchDBHelper.search(advanceVariableFormBuilder.buildAdvanceFormVariables(model),
				model.getProcessVariablesSearchModel().getProcessDefinitionId(), 0, Integer.MAX_VALUE, 0, null, true, viewId,
				model.getActivityDetailsSearchModel().isOnlyActivitiesToOpen(), model.getActivityDetailsSearchModel().isOnlyMyActivities());
		List<ReportResultRow> rows = found.getData().stream().map(result -> {
			// Case-insensitive keys let a column named "Amount" find a value named "amount", and a
			// later duplicate name overwrites an earlier one.
			Map<String, String> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
			result.getAlVariables().forEach(value -> values.put(value.getName(), value.getDisplayValue()));
			// Cells follow the column order, and a variable missing from the result becomes an
			// empty string, so each row has one cell per column.
			return new ReportResultRow(variables.stream()
					.map(variable -> new ReportResultValue(StringUtils.defaultString(values.get(variable.getName()))))
					.collect(Collectors.toList()));
		}).collect(Collectors.toList());
		// Headers use the view name and fall back to the variable name when it is empty. The total
		// is the helper's count, not the size of the row list.
		return new ReportResults(variables.stream().map(variable -> StringUtils.defaultIfEmpty(variable.getViewname(), variable.getName()))
				.collect(Collectors.toList()), new CountedResult<>(found.getTotal(), rows));
	}
}
