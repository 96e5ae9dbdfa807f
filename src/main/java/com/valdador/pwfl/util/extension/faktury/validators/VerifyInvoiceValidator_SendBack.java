/*
 * Requires a justification comment before a verification task is sent back. Its only step
 * delegates to the shared comment check in ValidatorTools with the message to show, so that helper
 * decides whether the comment is missing.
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
public class VerifyInvoiceValidator_SendBack implements CustomValdadorFormValidator {
	 
	public static Logger log = Logger.getLogger(VerifyInvoiceValidator_SendBack.class);

    @Override
    public void validate(CustomActivityForm form, ValidationErrors errors, CustomParameter ... paramArgs) {
    	
    	ValidatorTools.checkComment(form, errors, "Proszę o podanie uzasadnienia w komentarzu do zadania.");  
    }
}
