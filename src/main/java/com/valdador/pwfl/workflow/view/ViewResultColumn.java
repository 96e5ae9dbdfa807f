package com.valdador.pwfl.workflow.view;

import com.valdador.pwfl.core.type.Type;

import lombok.Builder;
import lombok.Getter;

/**
 * A column of a view's result: the criterion's id, its label and the type of its values.
 */
@Getter
@Builder
public class ViewResultColumn {

	private final String id;
	private final String name;
	private final Type<?> type;
}
