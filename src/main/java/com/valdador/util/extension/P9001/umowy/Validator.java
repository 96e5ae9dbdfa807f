/*
 * Form validator for contract registration. It first runs the declarative requirement rules in
 * definition through ObjectValidator, then checks the order of dates on the form. The requirement
 * check returns a message. Each failed date check adds a field error and replaces that message
 * with a general one, and a non-empty message ends up as a single global error.
 */
package com.valdador.util.extension.P9001.umowy;

import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;
import com.valdador.util.extension.P9001.validators.ObjectValidator;
import com.valdador.util.extension.P9001.validators.ObjectValidatorDef;
import com.valdador.util.extension.P9001.validators.ValidatorTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

@CustomValidator(description = "Walidacja formularza rejestracji umowy")
public class Validator implements CustomValdadorFormValidator {
	private static Logger log = Logger.getLogger(Validator.class);

	/**
	 * Four rules for the box_umowy form at activities rejestracja_umowy and
	 * zmiana_danych_rejestrac; each entry names a rule, then gives a value, the field holding it,
	 * a flag and the dependent fields, e.g. "aneks" on rodzaj_dokumentu with numer_aneksu and
	 * numer_umowy_pierwotnej.
	 */
	public static List<ObjectValidatorDef> definition = null;
	static {
		String[] activDefIds = { "rejestracja_umowy", "zmiana_danych_rejestrac" };
		definition = new ArrayList<ObjectValidatorDef>();
		String[] aFieldsReq = { "numer_aneksu", "numer_umowy_pierwotnej" };
		definition.add(new ObjectValidatorDef("validateAneks", "box_umowy", activDefIds, "aneks", "rodzaj_dokumentu",
				true, aFieldsReq));
		definition.add(new ObjectValidatorDef("validateUmowa", "box_umowy", activDefIds, "umowa", "rodzaj_dokumentu",
				true, "numer_umowy"));
		definition.add(new ObjectValidatorDef("validateZalacznik", "box_umowy", activDefIds, "załącznik",
				"rodzaj_dokumentu", true, "numer_umowy_pierwotnej"));
		definition.add(new ObjectValidatorDef("validateSposobZamkniecia", "box_umowy", activDefIds, "bezterminowo",
				"sposob_zamkniecia_umowy", false, "data_obowiazywania_do"));
	}

	public void validate(CustomActivityForm customActivityForm, ValidationErrors validationErrors,
			CustomParameter... customParameters) {
		log.debug("Uruchamiam walidację dla procesu umów");

		Map<String, String> formValues = customActivityForm.getVariables();
		String sSposobZamknieciaUmowy = formValues.get("sposob_zamkniecia_umowy");
		// Must return a non-null string, since isEmpty is called on result at the end; an empty
		// string adds no global error unless a date check fails.
		String result = ObjectValidator.valideateRequirment(definition, customActivityForm, validationErrors);

		// A positive result means data_zawarcia is later than data_rejestracji; in the next check
		// a negative one means data_obowiazywania_od is before data_zawarcia.
		if (ValidatorTools.compareDateInForm("data_zawarcia", "data_rejestracji", customActivityForm, validationErrors) > 0) {
			validationErrors.addFormFieldError("data_zawarcia",
					"Data zawarcia nie może być późniejsza od daty rejestracji");
				result = "Sprawdź formularz";
		}
		if (ValidatorTools.compareDateInForm("data_obowiazywania_od", "data_zawarcia", customActivityForm,
				validationErrors) < 0) {
			validationErrors.addFormFieldError("data_obowiazywania_od",
					"Data obowiązywania od nie może być wcześniejsza od daty zawarcia");
				result = "Sprawdź formularz";
		}
		// sposob_zamkniecia_umowy must be present, since equals is called on it; the end-date
		// check runs only for "z określonym terminem" and only when the named
		// validateSposobZamkniecia rule returns true.
		if (sSposobZamknieciaUmowy.equals("z określonym terminem")
				&& ObjectValidator.valideateRequirment(definition, customActivityForm, validationErrors,
						"validateSposobZamkniecia")) {
			if (ValidatorTools.compareDateInForm("data_obowiazywania_do", "data_obowiazywania_od", customActivityForm,
					validationErrors) < 0) {
				validationErrors.addFormFieldError("data_obowiazywania_do",
						"Data obowiązywania do nie może być wcześniejsza od daty obowązywania od");
				result = "Sprawdź formularz";
			}
		}

		if (!result.isEmpty()) {
			validationErrors.addGlobalError(result);
		}
	}
}
