/*
 * READER is a ButtonComponentReader whose two overrides say which attribute names hold buttons
 * (BUTTONS) and which hold template references (BUTTON_TEMPLATES).
 * readComponentsFromExtendedAttributes takes the activity's name/value pairs and then the
 * process's. It reads the activity's own buttons, then expands each reference into the components
 * of the matching process template. The reference's action applies to every component taken from
 * the template, and its parameters override the template's. A reference to a template id the
 * process lacks is invalid.
 */
package com.valdador.pwfl.workflow.form.component.declaration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valdador.pwfl.component.exception.InvalidComponentException;
import com.valdador.pwfl.workflow.component.declaration.SingleParameterDeclaration;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Button components read from an activity's attributes: its own, and those of the process's
 * templates that it refers to, with the reference's action and overrides.
 */
class ButtonComponentReaderTest {

	/**
	 * Any attribute name other than these two, such as OTHER, is ignored.
	 */
	private static final ButtonComponentReader READER = new ButtonComponentReader() {
		@Override
		public boolean isComponentAttribute(String name) {
			return "BUTTONS".equals(name);
		}

		@Override
		public boolean isComponentTemplateAttribute(String name) {
			return "BUTTON_TEMPLATES".equals(name);
		}
	};

	/**
	 * Template t1 holds "check" (action x, field "a") and "notify", which has neither an action
	 * nor parameters.
	 */
	private static final String TEMPLATES = "[{\"id\":\"t1\",\"name\":\"Zapis\",\"components\":[{\"id\":\"check\",\"templateComponentId\":\"c1\",\"action\":\"x\","
			+ "\"parameters\":{\"field\":{\"type\":\"string\",\"value\":\"a\"}}},{\"id\":\"notify\",\"templateComponentId\":\"c2\"}]}]";

	@Test
	void activityComponentsAndTemplateReferencesAreMerged() {
		// Refers to t1 with action save and overrides check's field with "b"; it doesn't list
		// notify.
		String reference = "[{\"id\":\"t1\",\"action\":\"save\",\"components\":[{\"id\":\"check\",\"templateComponentId\":\"c1\","
				+ "\"parameters\":{\"field\":{\"type\":\"string\",\"value\":\"b\"}}}]}]";
		List<ButtonComponentDeclaration> buttons = READER.readComponentsFromExtendedAttributes(
				new String[][] { { "BUTTONS", "[{\"id\":\"own\",\"action\":\"send\"}]" }, { "BUTTON_TEMPLATES", reference }, { "OTHER", "x" } },
				new String[][] { { "BUTTON_TEMPLATES", TEMPLATES } });
		// The activity's own button comes first, then t1's components in template order, including
		// notify, which the reference left out.
		assertEquals(List.of("own", "check", "notify"), buttons.stream().map(ButtonComponentDeclaration::getId).toList());
		// save replaces check's x and also fills notify.
		assertEquals(List.of("send", "save", "save"), buttons.stream().map(ButtonComponentDeclaration::getAction).toList());
		// The reference's "b" wins over the template's "a".
		assertEquals("b", ((SingleParameterDeclaration) buttons.get(1).getParameter("field")).getValue().getValue());
	}

	@Test
	void aReferenceToAnUnknownTemplateIsInvalid() {
		// t9 is not among the process templates.
		assertThrows(InvalidComponentException.class, () -> READER.readComponentsFromExtendedAttributes(
				new String[][] { { "BUTTON_TEMPLATES", "[{\"id\":\"t9\",\"action\":\"save\"}]" } },
				new String[][] { { "BUTTON_TEMPLATES", TEMPLATES } }));
	}
}
