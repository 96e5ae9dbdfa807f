/*
 * Rejects a form whose delegation start date falls after its end date by comparing the two date
 * fields, then adds an error on the start field and a global error.
 */
package com.valdador.pwfl.util.extension.P0066.del.walidator;

import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;

@CustomValidator
public class SprawdzDatyRejestracji implements CustomValdadorFormValidator
{
	public void validate(CustomActivityForm customActivityForm, ValidationErrors validationErrors, CustomParameter ... customParameter )
	{
		int compareBeginAndEndResult = com.valdador.util.extension.P9001.validators.ValidatorTools.compareDateInForm("data_rozpoczecia_delega", "data_zakonczenia_delega", customActivityForm, validationErrors);
        // Only a positive result from compareDateInForm counts as start after end. A zero or
        // negative result adds no error here.
        if(compareBeginAndEndResult > 0){
        	validationErrors.addFormFieldError("data_rozpoczecia_delega", "Data rozpoczęcia delegacji nie może być póniejsza od daty zakoczenia delegacji");
        	validationErrors.addGlobalError("Sprawdź formularz");
        }
	
	}
}
