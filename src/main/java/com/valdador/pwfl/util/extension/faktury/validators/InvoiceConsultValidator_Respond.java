/*
 * Requires a comment justifying the consultant's decision. The work is delegated to
 * ValidatorTools.checkComment, which gets its own message text.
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
public class InvoiceConsultValidator_Respond implements CustomValdadorFormValidator {

    public static Logger log = Logger.getLogger(InvoiceConsultValidator_Respond.class);

    /**
     * The form is passed on whole, so checkComment decides where the comment is read from.
     */
    @Override
    public void validate(CustomActivityForm customActivityForm, ValidationErrors errors, CustomParameter... customParam) {


        //Sprawdz, czy uzupelniono komentarz
        ValidatorTools.checkComment(customActivityForm, errors, "Prosz\u0119 poda\u0107 uzasadnienie decyzji w postaci komentarza do zadania.");

    }
}
