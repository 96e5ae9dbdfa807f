package com.valdador.pwfl.workflow.view;

import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.translation.LocalizedString;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A criterion of a view's search form: its id, position, translated label and value type, and for
 * a list box the control's name and its options (value to label).
 */
@Getter
@AllArgsConstructor
public class ViewFormElement {

	private final String id;
	private final int position;
	private final LocalizedString name;
	private final Type<?> type;
	private final String control;
	private final Map<String, String> options;
}
