/*
 * Marks as required the form fields named in this validator's parameters, which begin with a
 * comment parameter followed by the field names. It records whether errors already existed before
 * checking. The global "Sprawdź formularz" message is added only when validateFieldFromForm
 * returns a non-empty result and no earlier errors were present.
 */
package com.talrarex.util.extension.P0050.faktury;

import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;

import java.util.Map;

import org.apache.log4j.Logger;

@CustomValidator(description = "Walidacja uzupełnienia pola",
	parameters = {"komentarz",
		"pole do weryfikacji",
		"pole do weryfikacji",
		"pole do weryfikacji",
		"pole do weryfikacji",
		"pole do weryfikacji"})
public class SprawdzaniePol implements CustomValdadorFormValidator{
	private static Logger log = Logger.getLogger(SprawdzaniePol.class);
	
	@Override
	public void validate(CustomActivityForm customActivityForm, ValidationErrors validationErrors, CustomParameter... customParameters) {
		log.debug("Walidacja uzupełnienia pola w zależności od wartości w polu");
		// Read before validating, so errors added by this validator do not suppress its own global
		// message.
		boolean isError = validationErrors.hasErrors();
		
		// Index 1 skips the first parameter, declared as the comment.
		Map<String, String> valuesToCheck = ClientValidatorTools.getFileToCheck(customParameters,1);
		String sResult = ClientValidatorTools.validateFieldFromForm(valuesToCheck, validationErrors, "To pole jest wymagane");
		
		if (!sResult.isEmpty() && !isError){
			validationErrors.addGlobalError("Sprawdź formularz");
		}     
	}
}
