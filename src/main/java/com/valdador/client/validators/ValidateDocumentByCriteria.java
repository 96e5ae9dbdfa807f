/*
 * Requires a document of a given class to have been added to the process when a numeric form field
 * equals, or differs from, an expected number. Six positional parameters give the scope, the
 * document class, the field, the equal-or-differ mode, the expected value and an optional message.
 * When the chosen condition holds, ValidateDocument.validatorCheckAddingDocument decides whether
 * the document is there, and a false result adds one global error. When the condition does not
 * hold, nothing is checked or reported.
 */
package com.valdador.client.validators;

import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;

import org.apache.log4j.Logger;

@CustomValidator(description = "Walidacja dodania dokumentu - prametry "
        + "1. Ustawić na FALSE gdy dokument mógł być dodany w innym zadaniu i TRUE gdy miał by być dodany w tym zadaniu "
        + " 2. Nazwa klasy dokumentów"
        + " 3. pole z którego pobieramy warto do porównania "
        + " 4. Ustawić FALSE gdy ma być różna od oczekiwanej wartości lub TRUE gdy ma być taka sama"
        + " 5. oczekiawana wartość",
        parameters = {"inThisActiv", "docClass", "fieldId", "isEquals", "fieldExpectValue", "message"})

public class ValidateDocumentByCriteria implements CustomValdadorFormValidator {

    private static Logger log = Logger.getLogger(ValidateDocumentByCriteria.class);

    @Override
    public void validate(CustomActivityForm customActivityForm, ValidationErrors validationErrors, CustomParameter... customParameters) {
        log.debug("****************ValidateDocumentByCriteria****************");

        // Parameters 0 to 5 are read with getId(); only index 2 also uses getValue(), which
        // supplies the actual field value.
        String sInThisActiv = customParameters[0].getId();
        String sDocClass = customParameters[1].getId();
        String sFieldId = customParameters[2].getId();
        String sFieldValue = customParameters[2].getValue();
        // Both values are compared as doubles after comma-to-dot conversion, so "5,0" and "5"
        // count as equal; an empty or non-numeric field value is reported as a validation error,
        // while a non-numeric expected value throws NumberFormatException.
        double dFieldValue;
        try {
            dFieldValue = Double.parseDouble(sFieldValue.replace(",", "."));
        } catch (RuntimeException ex) {
            // Underscores in the field id become spaces for the message, so "ilosc_km" is shown as
            // "ilosc km".
            validationErrors.addGlobalError("Niepoprawna wartość liczbowa w polu " + sFieldId.replace("_", " "));
            return;
        }
        String sIsEquals = customParameters[3].getId();
        String sFieldExpectValue = customParameters[4].getId();
        double dFieldExpectValue = Double.parseDouble(sFieldExpectValue.replace(",", "."));
        // The literal "null" marks that no custom message was given. A missing sixth parameter
        // leaves it in place, because the catch swallows the index error.
        String sAlert = "null";
        try {
            sAlert = customParameters[5].getId();
        } catch (Exception ex) {
        }

        // The process id always comes from the form; only the activity id depends on the first
        // parameter.
        String sProcessId = customActivityForm.getProcessId();
        // "FALSE", in any case, accepts a document added anywhere in the process.
        String sActivityId = sInThisActiv.equalsIgnoreCase("FALSE") ? "" : customActivityForm.getActivityId();

        // Any value other than "FALSE" in any case, including an empty one, selects the must-equal
        // mode.
        boolean iIsEquals = !sIsEquals.equalsIgnoreCase("FALSE");

        // The default message names the mode, the expected value as typed (before comma
        // conversion), the field and the document class.
        if (sAlert.equalsIgnoreCase("null")) {
            String sEqAlert;
            if (iIsEquals == true) {
                sEqAlert = " równej ";
            } else {
                sEqAlert = " różnej od ";
            }
            sAlert = "Dla wartości " + sEqAlert + "'" + sFieldExpectValue + "' w polu " + sFieldId.replace("_", " ") + " należy dodać dokument do klasy " + sDocClass;
        }

        // Doubles are compared with ==. Example: in must-equal mode with expected 5, the field
        // "5,0" runs the document check and 6 skips it. In must-differ mode, 6 runs the check and
        // "5,0" skips it.
        if (iIsEquals == true && dFieldValue == dFieldExpectValue) {
            log.debug("Poszukuję dokumentu dla równej wartości");
            if (ValidateDocument.validatorCheckAddingDocument(sProcessId, sActivityId, sDocClass) == false) {
                validationErrors.addGlobalError(sAlert);
            }
        } else if (iIsEquals == false && dFieldValue != dFieldExpectValue) {
            log.debug("Poszukuję dokumentu dla różnej wartości");
            if (ValidateDocument.validatorCheckAddingDocument(sProcessId, sActivityId, sDocClass) == false) {
                validationErrors.addGlobalError(sAlert);
            }
        }
    }

}
