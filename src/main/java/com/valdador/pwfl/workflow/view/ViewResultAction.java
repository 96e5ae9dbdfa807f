package com.valdador.pwfl.workflow.view;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Getter;

/**
 * An action offered on one row of a view's result: a link to a Struts path, with the request
 * parameters that the subclass gives, and an optional confirmation message key.
 */
@Getter
public abstract class ViewResultAction {

	public enum ViewResultActionType {
		OpenActivity, ShowActivityDetails, ResumeActivity, AbortActivity, SuspendActivity, ShowProcessHistory, AbortProcess
	}

	private final ViewResultActionType type;
	private final String nameKey;
	private final String relativePath;
	private final String confirmationKey;

	protected ViewResultAction(ViewResultActionType type, String nameKey, String relativePath) {
		this(type, nameKey, relativePath, null);
	}

	protected ViewResultAction(ViewResultActionType type, String nameKey, String relativePath, String confirmationKey) {
		this.type = type;
		this.nameKey = nameKey;
		this.relativePath = relativePath;
		this.confirmationKey = confirmationKey;
	}

	protected abstract Map<String, String> getParameters();

	/**
	 * The relative path with the parameters as an encoded query string.
	 */
	public String getUrl() {
		String query = getParameters().entrySet().stream()
				.map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
				.collect(Collectors.joining("&"));
		return query.isEmpty() ? relativePath : relativePath + "?" + query;
	}
}
