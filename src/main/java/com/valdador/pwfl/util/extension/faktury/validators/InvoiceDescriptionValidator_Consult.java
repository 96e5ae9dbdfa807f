/*
 * Validates sending an invoice description for consultation. It runs the consultant-selection
 * check, then the comment check, then ValidatorTools.P0056fakturySprawdzOsobeMerytoryczna. Each
 * step adds its own errors, so one call can report several problems.
 */
package com.valdador.pwfl.util.extension.faktury.validators;

import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;
import com.valdador.pwfl.util.extension.ValidatorTools;

import java.util.Map;

import org.apache.log4j.Logger;

@CustomValidator
public class InvoiceDescriptionValidator_Consult implements CustomValdadorFormValidator {

    public static Logger log = Logger.getLogger(InvoiceDescriptionValidator_Consult.class);

    @Override
    public void validate(CustomActivityForm customActivityForm, ValidationErrors errors, CustomParameter... customParam) {

        Map<String, String> mMapaWartosci = customActivityForm.getVariables();

        //Sprawdz czy wybrano konsultanta z listy
        String konsultant = mMapaWartosci.get("konsultant");
        String konsultant_login = mMapaWartosci.get("konsultant_login");
        // An empty display value or an empty login produces a single error on "konsultant"; both
        // variables must be present to avoid a NullPointerException.
        if (konsultant.compareTo("")==0 || konsultant_login.compareTo("")==0) {
            errors.addFormFieldError("konsultant", "Przed wys\u0142aniem zadania do konsultacji nale\u017Cy wybra\u0107 Konsultanta z listy.");
        }

        //Sprawdz, czy uzupelniono komentarz
        ValidatorTools.checkComment(customActivityForm, errors, "Prosz\u0119 o podanie uzasadnienia w komentarzu do zadania.");

        // Runs even when earlier checks have already added errors, since nothing here returns
        // early.
        ValidatorTools.P0056fakturySprawdzOsobeMerytoryczna(customActivityForm, errors);

    }
}
