/*
 * Defines the fixed search form elements that every view starts with, built once in the static
 * initializer. They are kept in a map keyed by id that preserves insertion order, and
 * ViewEvaluatorImpl adds them to the criteria in that order. Each element has an id, an index, a
 * translated name and a type. Three of them (processType, procStateSelect, taskStateSelect) are
 * marked LISTBOX with an empty option map.
 */
package com.valdador.pwfl.workflow.view;

import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.translation.LocalizedString;
import com.valdador.pwfl.translation.Translator;
import com.valdador.pwfl.translation.Translators;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class ViewStaticForm {

	/**
	 * Translator bound to this class; it resolves the name keys below.
	 */
	private static Translator translator = Translators.get(ViewStaticForm.class);

	/**
	 * Returned as is by getElements, so a caller that modifies it changes it for every later
	 * caller.
	 */
	private static Map<String, ViewFormElement> elements;

	static {
		List<ViewFormElement> predefined = new ArrayList<>();
		predefined.add(new ViewFormElement("processType", 0, name("Typ_procesu"), (Type) Types.STRING,
				"LISTBOX", new LinkedHashMap<>()));
		predefined.add(new ViewFormElement("procName", 1, name("Nazwa_procesu"), (Type) Types.STRING,
				null, null));
		predefined.add(new ViewFormElement("procDescr", 2, name("Opis_procesu"), (Type) Types.STRING,
				null, null));
		predefined.add(new ViewFormElement("procInitiator", 3, name("Inicjator"), (Type) Types.STRING,
				null, null));
		predefined.add(new ViewFormElement("procStateSelect", 4, name("Status_procesu"), (Type) Types.STRING,
				"LISTBOX", new LinkedHashMap<>()));
		predefined.add(new ViewFormElement("realizationPercent",  5, name("Procent_realizacji"), (Type) Types.STRING,
				null, null));
		predefined.add(new ViewFormElement("procStart",  6, name("Data_rozpoczecia"), (Type) Types.DATETIME,
				null, null));
		predefined.add(new ViewFormElement("procFinish",  7, name("Data_zakonczenia"), (Type) Types.DATETIME,
				null, null));
		predefined.add(new ViewFormElement("processDeadline", 8, name("Przekroczenie_terminu_w_dn"), (Type) Types.INTEGER,
				null, null));
		predefined.add(new ViewFormElement("taskName",  9, name("Nazwa_zadania"), (Type) Types.STRING,
				null, null));
		predefined.add(new ViewFormElement("taskStateSelect", 10, name("Status_zadania"), (Type) Types.STRING,
				"LISTBOX", new LinkedHashMap<>()));
		predefined.add(new ViewFormElement("taskUser", 11, name("Wykonawca"), (Type) Types.STRING,
				null, null));
		predefined.add(new ViewFormElement("taskStart", 12, name("Data_rozpoczecia"), (Type) Types.DATETIME,
				null, null));
		predefined.add(new ViewFormElement("taskFinish", 13, name("Data_zakonczenia"), (Type) Types.DATETIME,
				null, null));
		predefined.add(new ViewFormElement("taskDeadline", 14, name("Przekroczenie_terminu_zadania_w_dn"), (Type) Types.INTEGER,
				null, null));
		predefined.add(new ViewFormElement("onlyActiveTask", 15, name("Tylko_zadania_do_wykonania"), (Type) Types.BOOLEAN,
				null, null));
		predefined.add(new ViewFormElement("onlyLoggedUserTask", 16, name("Tylko_moje_zadania"), (Type) Types.BOOLEAN,
				null, null));
		// The value stored for this element decides whether process data fields are added to a
		// view's criteria.
		predefined.add(new ViewFormElement("procDefId", 17, name("n_a"), (Type) Types.STRING,
				null, null));
		predefined.add(new ViewFormElement("taskDeadlineName", 18, name("Nazwa_terminu_ostatecznego"), (Type) Types.STRING,
				null, null));

		// On a duplicate id the later element would replace the earlier one; the ids listed above
		// are all distinct, so all nineteen are kept.
		elements = predefined.stream().collect(
				Collectors.toMap(ViewFormElement::getId, Function.identity(), (old, current) -> current,
						LinkedHashMap<String, ViewFormElement>::new));
	}
	
	/**
	 * Pairs the key with this class's translator rather than translating it here.
	 */
	private static LocalizedString name(String key) {
		return new LocalizedString(key, translator);
	}
	
	
	public static Map<String, ViewFormElement> getElements() {
		return elements;
	}
	
}
