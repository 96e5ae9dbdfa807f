/*
 * Turns one page of a stored view's evaluation into SequentialActivity entries, which the
 * sequential services cache per session. Each row keeps only its process and activity ids plus an
 * accepted flag derived from the actions the row offers.
 */
package com.valdador.pwfl.workflow.activity.sequential;

import com.talrarex.struts.form.AdvanceVariableForm;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialActivity;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialView;
import com.valdador.pwfl.workflow.view.ExtendedViewEvaluator;
import com.valdador.pwfl.workflow.view.ViewResultAction;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SequentialViewResolver {

	@Autowired
	private ExtendedViewEvaluator viewEvaluator;

	/**
	 * Evaluates the view with its stored sorter and variables for the given start and limit,
	 * inside a Spring transaction. Each row is marked accepted unless one of its actions is
	 * OpenActivity, so a row offering OpenActivity yields accepted false.
	 */
	@Transactional
	public List<SequentialActivity> resolve(SequentialView sequentialView, int start, int limit) {
		List<AdvanceVariableForm> variables = Arrays.asList(sequentialView.getVariables());
		return viewEvaluator.evaluate(sequentialView.getViewId(), start, limit, sequentialView.getSorter(), variables, false)
				.getRows()
				.getData()
				.stream()
				.map(row -> {
					SequentialActivity activity = new SequentialActivity(row.getProcessId(), row.getActivityId());
					// A row with no actions also counts as accepted, since anyMatch on an empty
					// list is false.
					boolean open = row.getActions().stream().anyMatch(viewResultAction -> viewResultAction.getType() == ViewResultAction.ViewResultActionType.OpenActivity);
					activity.setAccepted(!open);
					return activity;
				})
				.collect(Collectors.toList());
	}
}
