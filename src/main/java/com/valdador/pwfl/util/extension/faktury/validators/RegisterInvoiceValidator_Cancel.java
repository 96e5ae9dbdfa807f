/*
 * Requires a justification before a cancel decision. Its only step passes the form and errors to
 * the shared comment check in ValidatorTools with the message to display, so that helper, not this
 * class, decides whether the comment is missing.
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
public class RegisterInvoiceValidator_Cancel implements CustomValdadorFormValidator {
	 
	public static Logger log = Logger.getLogger(RegisterInvoiceValidator_Cancel.class);

    @Override
    public void validate(CustomActivityForm form, ValidationErrors errors, CustomParameter ... paramArgs) {
    	
    	ValidatorTools.checkComment(form, errors, "Proszę podać uzasadnienie decyzji w postaci komentarza do zadania.");
        
    }
}
