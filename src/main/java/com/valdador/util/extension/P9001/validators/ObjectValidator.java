/*
 * Enforces required form fields from a list of ObjectValidatorDef rules. A rule applies only when
 * the form's process definition id and activity definition id both appear in the rule's arrays. It
 * then requires its listed fields either unconditionally (empty field id) or when a control field
 * equals, or differs from, a given value. Field errors go straight to ValidationErrors, and the
 * outcome message is kept in the static result field, which the three-argument overload returns.
 */
package com.valdador.util.extension.P9001.validators;

import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.util.extension.P9001.umowy.Validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ObjectValidator {

	/**
	 * Reset and returned by the three-argument valideateRequirment and set by
	 * checkValuesAreCorrect; empty means no rule failed. Both methods are static synchronized, so
	 * they lock on the class.
	 */
	private static String result;
	private static Logger log = Logger.getLogger(Validator.class);

	/**
	 * Sprawdzenie, czy przekazanych isnieje pewien warunek dla walidatora w
	 * dokłanie jednym procesie tzn. sprawdzona jest tylko jedna deklaracja,
	 * której nazwa jest przekazyana jako 4 parametr
	 * 
	 * @param objectList
	 * @param customActivityForm
	 * @param validationErrors
	 * @param sValidatrorName
	 * 
	 */
	public static boolean valideateRequirment(
			List<ObjectValidatorDef> objectList,
			CustomActivityForm customActivityForm,
			ValidationErrors validationErrors, String sValidatrorName) {
		// Runs only the first rule whose validator name matches, on its own, through the
		// three-argument overload. Returns true when that yields an empty message. It returns
		// false when no rule has the name or the rule failed. A matching rule skipped because its
		// process or activity does not match also yields true.
		boolean result = false;
		for (ObjectValidatorDef inLoop : objectList) {
			if (!inLoop.getsValidatorName().equals(sValidatrorName)) {
				continue;
			}
			List<ObjectValidatorDef> newObjectList = new ArrayList<ObjectValidatorDef>();

			newObjectList.add(inLoop);
			String sResult = valideateRequirment(newObjectList, customActivityForm,
					validationErrors);
			if (sResult.isEmpty()) {
				result = true;
			}
			break;
		}

		return result;

	}

	/**
	 * Walidacja dla każdego zdefiniowanego elementu musi być zdefiniowany
	 * parametr w module i wskazać wartość. Gdy pole parametru jest puste to
	 * system sprawdza całą listę wskazanych pól
	 * 
	 * @param objectList
	 * @param customActivityForm
	 * @param validationErrors
	 * @return
	 */
	public static synchronized String valideateRequirment(List<ObjectValidatorDef> objectList,
			CustomActivityForm customActivityForm,
			ValidationErrors validationErrors) {
		try {
			// Reset on every call, because the field is static and would otherwise keep an earlier
			// call's message.
			result = "";
			String sResult = new String();
			Map<String, String> formValues = customActivityForm.getVariables();

			for (ObjectValidatorDef inLoop : objectList) {

				// A rule is skipped unless both the process definition and the activity definition
				// of the form are listed in it.
				if (!(Arrays.asList(inLoop.getsProcessDefIds())
						.contains(customActivityForm.getProcessDefId()) && Arrays
						.asList(inLoop.getsActivityDefIds()).contains(
								customActivityForm.getActivityDefId()))) {
					continue;
				}

				String sFieldId = inLoop.getsFieldId();
				String sValueId = inLoop.getsFieldValue();

				// An empty field id makes the listed fields required unconditionally; the null
				// rule selects the plain "Pole jest wymagane" message.
				if (sFieldId.isEmpty()) {
					checkValuesAreCorrect(inLoop.getRequirmentFiledNames(),
							customActivityForm, validationErrors, sResult, null);
				} else if (formValues.get(sFieldId) == null) {
					log.warn("Zmienna o id " + sFieldId
							+ " nie występuje na formularzu");
				} else if (inLoop.isEquals() == true
						&& formValues.get(sFieldId).equals(sValueId)) {
					checkValuesAreCorrect(inLoop.getRequirmentFiledNames(),
							customActivityForm, validationErrors, sResult,
							inLoop);
				} else if (inLoop.isEquals() == false
						&& !formValues.get(sFieldId).equals(sValueId)) {
					checkValuesAreCorrect(inLoop.getRequirmentFiledNames(),
							customActivityForm, validationErrors, sResult,
							inLoop);
				}
			}
		} catch (Exception ex) {
			log.error("Wystąpił błąd walidacji: ");
			log.error(ex.getMessage());
			// Any exception returns a generic message instead of result; field errors added before
			// the failure stay in ValidationErrors.
			return "Błąd walidacji formularza";
		}

		return result;
	}

	/**
	 * Sprawdzenie, czy wartości wymagaanych pól nie są puste
	 * 
	 * @param requiredFieldNames
	 * @param customActivityForm
	 * @param validationErrors
	 * @param sResult
	 */
	public static synchronized void checkValuesAreCorrect(String[] requiredFieldNames,
			CustomActivityForm customActivityForm,
			ValidationErrors validationErrors, String sResult,
			ObjectValidatorDef objectValidatroDef) {
		// A field fails only when it is present and blank after trimming; an absent field just
		// logs a warning. For a conditional rule the message names the control field with
		// underscores replaced by spaces. For example, "typ_umowy" with value "X" and isEquals
		// true reads "...w polu typ umowy równej 'X'".
		Map<String, String> formValues = customActivityForm.getVariables();
		String sIsEqualsDesc = " różnej od ";
		if (objectValidatroDef != null && objectValidatroDef.isEquals()) {
			sIsEqualsDesc = " równej ";
		}
		for (String sFieldId : requiredFieldNames) {
			if (formValues.get(sFieldId) != null
					&& formValues.get(sFieldId).trim().isEmpty()) {
				if (objectValidatroDef == null) {
					validationErrors.addFormFieldError(sFieldId,
							"Pole jest wymagane");
				} else {
					validationErrors.addFormFieldError(
							sFieldId,
							"Pole jest wymagane dla wartości w polu "
									+ objectValidatroDef
											.getsFieldId()
											.replace("_", " ")
									+ sIsEqualsDesc
									+ "'"
									+ objectValidatroDef
											.getsFieldValue()
									+ "'");
				}

				// Each failing field sets the shared result, which the caller then returns.
				result = "Sprawdź formularz";
			} else if (formValues.get(sFieldId) == null) {
				log.warn("Zmienna o id " + sFieldId
						+ " nie występuje na formularzu");
			}
		}
	}
}
