package com.valdador.pwfl.form.util.object;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The activity being accepted, as a variables setter sees it: where it stands, the user who accepts
 * it and the process context, which the setter changes and returns.
 */
@Getter
@AllArgsConstructor
public class AcceptanceActivityForm {

	private String processId;
	private String activityId;
	private String userId;
	private Map<String, Object> processContext;
}
