/*
 * Validates passing an invoice on to another person. The chosen osoba_merytoryczna must be
 * non-empty and its login must differ from the user submitting the form. Each rule adds its own
 * field error, both on "osoba_merytoryczna".
 */
package com.valdador.pwfl.util.extension.faktury.validators;

import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;

import java.util.Map;
import java.util.Objects;

import org.apache.log4j.Logger;

@CustomValidator
public class InvoiceDescriptionValidator_Pass implements CustomValdadorFormValidator {

    public static Logger log = Logger.getLogger(InvoiceDescriptionValidator_Pass.class);

    @Override
    public void validate(CustomActivityForm customActivityForm, ValidationErrors errors, CustomParameter... customParam) {

        Map<String, String> mMapaWartosci = customActivityForm.getVariables();

        //Sprawdz, czy wybrano osobe miydzy uzytkownikami
        String osoba_merytoryczna = mMapaWartosci.get("osoba_merytoryczna");
        // Only an exact empty string fails; a missing key would throw NullPointerException here.
        if (osoba_merytoryczna.compareTo("")==0) {
           errors.addFormFieldError("osoba_merytoryczna", "Prosz\u0119 w polu <Osoba merytoryczna> wskaza\u0107 osob\u0119, do kt\u00F3rej ma zosta\u0107 przekazana faktura.");
        }

        String osoba_merytoryczna_login = mMapaWartosci.get("osoba_merytoryczna_login");
        // Objects.equals tolerates a null login. If both the login and the user id are null they
        // compare equal, so the error is still added.
        if(Objects.equals(osoba_merytoryczna_login, customActivityForm.getUserId())) {
            errors.addFormFieldError("osoba_merytoryczna", "Prosz\u0119 zmieni\u0107 osob\u0119 merytoryczn\u0105, do kt\u00F3rej zostanie przepisany proces.");
        }
    }
}
