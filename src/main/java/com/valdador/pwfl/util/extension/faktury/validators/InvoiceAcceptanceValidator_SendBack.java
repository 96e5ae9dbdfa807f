/*
 * Requires a justification comment before an invoice is sent back. The work is delegated to
 * ValidatorTools.checkComment with the message to show.
 */
package com.valdador.pwfl.util.extension.faktury.validators;

import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;
import com.valdador.pwfl.util.extension.ValidatorTools;

import org.apache.log4j.Logger;

@CustomValidator
public class InvoiceAcceptanceValidator_SendBack implements CustomValdadorFormValidator {

    public static Logger log = Logger.getLogger(InvoiceAcceptanceValidator_SendBack.class);

    /**
     * The only check here is the comment check; no form variables are read.
     */
    @Override
    public void validate(CustomActivityForm customActivityForm, ValidationErrors errors, CustomParameter... customParam) {


        //Sprawdz, czy uzupelniono komentarz
        ValidatorTools.checkComment(customActivityForm, errors, "Prosz\u0119 o podanie uzasadnienia w komentarzu do zadania.");

    }
}
