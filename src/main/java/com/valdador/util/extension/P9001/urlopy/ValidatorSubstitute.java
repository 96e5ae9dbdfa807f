/*
 * Requires a substitute person to be chosen. When the "osoba_zastepujaca" value is an empty
 * string, it adds a field error on that field and a global "Sprawdź formularz" error.
 */
package com.valdador.util.extension.P9001.urlopy;

import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;

import java.util.Map;

import org.apache.log4j.Logger;

@CustomValidator(description = "Walidacja formularza rejestracji umowy")
public class ValidatorSubstitute implements CustomValdadorFormValidator {

    private static Logger log = Logger.getLogger(ValidatorSubstitute.class);

    @Override
    public void validate(CustomActivityForm customActivityForm, ValidationErrors validationErrors, CustomParameter... customParameters) {
        log.debug("Uruchamiam walidację dla procesu wniosków urlopowych przesłanie do przełożoengo");

        String result = "";
        Map<String, String> formData = customActivityForm.getVariables();

        String sOsobaZastepujaca = formData.get("osoba_zastepujaca");

        // Only an exact empty string counts as no selection; a value made of spaces passes.
        if (sOsobaZastepujaca.isEmpty()) {
            validationErrors.addFormFieldError("osoba_zastepujaca", "Należy wybrać osobę zastępującą w przypadku przesłania do potwierdzenia zastępstwa");
            result = "Sprawdź formularz";
        }

        // result is set only by the check above, so the global error always accompanies the field
        // error.
        if (!result.isEmpty()) {
            validationErrors.addGlobalError(result);
        }
    }
}
