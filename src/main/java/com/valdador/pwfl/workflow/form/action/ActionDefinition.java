package com.valdador.pwfl.workflow.form.action;

import com.valdador.pwfl.component.ComponentDefinition;
import com.valdador.pwfl.component.DtButtonDefinition;
import com.valdador.pwfl.workflow.component.WorkflowComponent;

import java.util.ArrayList;
import java.util.List;

/**
 * A registered form action: a button of an activity's form, run in the browser.
 */
public class ActionDefinition extends WorkflowComponent {

	private ActionUIFragment[] fragments;

	private List<ActionDestination> destinations = new ArrayList<>();

	private List<DtButtonDefinition> dtButtons = new ArrayList<>();

	public ActionDefinition(ComponentDefinition definition) {
		super(definition);
	}

	/** The parts of the activity's page into which the action's script is injected. */
	public ActionUIFragment[] getFragments() {
		return fragments;
	}

	public void setFragments(ActionUIFragment[] fragments) {
		this.fragments = fragments;
	}

	/** Where the action can be put: the form, a button, a data table's button. */
	public List<ActionDestination> getDestinations() {
		return destinations;
	}

	public void setDestinations(List<ActionDestination> destinations) {
		this.destinations = destinations;
	}

	/** The buttons that the action adds to data tables. */
	public List<DtButtonDefinition> getDtButtons() {
		return dtButtons;
	}

	public void setDtButtons(List<DtButtonDefinition> dtButtons) {
		this.dtButtons = dtButtons;
	}
}
