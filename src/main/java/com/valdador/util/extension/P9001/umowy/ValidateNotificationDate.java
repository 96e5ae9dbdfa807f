/*
 * Form validator that rejects a notification date in field data_wyslania_powiadomi lying before
 * the current date; an empty field passes unchecked.
 */
package com.valdador.util.extension.P9001.umowy;

import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;
import com.valdador.util.extension.P9001.validators.ValidatorTools;

import java.util.Map;

import org.apache.log4j.Logger;

@CustomValidator(description = "Walidacja wysłania umowy")
public class ValidateNotificationDate implements CustomValdadorFormValidator {

	/**
	 * Form variable id used both to read the value and to attach the field error.
	 */
	private static String sDataWyslaniaPowID = "data_wyslania_powiadomi";

	private static Logger log = Logger.getLogger(ValidateNotificationDate.class);

	@Override
	public void validate(CustomActivityForm customActivityForm, ValidationErrors validationErrors,
			CustomParameter... customParameters) {

		log.debug("Uruchamiam walidację daty wysłania wiadomości dla procesu umów");

		Map<String, String> formValues = customActivityForm.getVariables();
		String sDataWyslaniaPowiadomienia = formValues.get(sDataWyslaniaPowID);
		// The form must carry this variable: a missing one gives null, and isEmpty then throws.
		if( !sDataWyslaniaPowiadomienia.isEmpty() ) {
			// A negative comparison means the entered date is earlier than now; a field error and
			// a global error are then both added.
			if (ValidatorTools.compareDateWithCurrentDate(sDataWyslaniaPowID, customActivityForm,
					validationErrors) < 0) {
				validationErrors.addFormFieldError(sDataWyslaniaPowID,
						"Data wysłania powiadomienia nie może być wcześniejsza od obecnej");
				validationErrors.addGlobalError("Sprawdź formularz");
			}
		}
	}
}
