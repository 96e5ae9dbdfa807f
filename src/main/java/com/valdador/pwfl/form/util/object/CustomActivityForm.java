package com.valdador.pwfl.form.util.object;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The submitted form of an activity, as a validator sees it: where it stands, the action (button)
 * that submits it, the user who submits it and the form's values by variable id.
 */
@Getter
@AllArgsConstructor
public class CustomActivityForm {

	private String processId;
	private String processDefId;
	private String activityId;
	private String activityDefId;
	private String actionName;
	private String userId;
	private Map<String, String> variables;
}
