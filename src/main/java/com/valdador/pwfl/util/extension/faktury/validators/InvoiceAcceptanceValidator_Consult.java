/*
 * Validates sending an accepted invoice for consultation. It requires both the consultant's
 * display value and login. It also passes a fixed message to ValidatorTools.checkComment for the
 * task comment check.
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
public class InvoiceAcceptanceValidator_Consult implements CustomValdadorFormValidator {

    public static Logger log = Logger.getLogger(InvoiceAcceptanceValidator_Consult.class);

    @Override
    public void validate(CustomActivityForm customActivityForm, ValidationErrors errors, CustomParameter... customParam) {

        Map<String, String> mMapaWartosci = customActivityForm.getVariables();

        //Sprawdz czy wybrano konsultanta z listy
        String konsultant = mMapaWartosci.get("konsultant");
        String konsultant_login = mMapaWartosci.get("konsultant_login");
        // One field error on "konsultant" covers both cases, so if either value is empty, or both
        // are, exactly one error is added. Both keys must be present, because a null value would
        // throw on compareTo.
        if (konsultant.compareTo("")==0 || konsultant_login.compareTo("")==0) {
           errors.addFormFieldError("konsultant", "Przed wys\u0142aniem zadania do konsultacji nale\u017Cy wybra\u0107 Konsultanta z listy.");
        }

        //Sprawdz, czy uzupelniono komentarz
        ValidatorTools.checkComment(customActivityForm, errors, "Prosz\u0119 o podanie uzasadnienia w komentarzu do zadania.");

    }
}
