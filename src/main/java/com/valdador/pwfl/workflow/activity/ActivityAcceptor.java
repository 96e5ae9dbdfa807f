package com.valdador.pwfl.workflow.activity;

import com.valdador.pwfl.workflow.activity.util.AcceptationDefinition;

/**
 * Accepts an activity as the definition describes it: validates its form and moves the process on.
 */
public interface ActivityAcceptor {

	void acceptActivity(AcceptationDefinition definition);
}
