/*
 * Validates an action that needs a justification. Its only step hands the form and the error
 * collector to the shared comment check in ValidatorTools, together with the message to show on
 * failure, so that helper alone decides when a comment counts as missing.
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
public class InvoiceDescriptionValidator_SendToCorrect implements CustomValdadorFormValidator {
	 
	public static Logger log = Logger.getLogger(InvoiceDescriptionValidator_SendToCorrect.class);

    @Override
    public void validate(CustomActivityForm form, ValidationErrors errors, CustomParameter ... paramArgs) {
    	
    	ValidatorTools.checkComment(form, errors, "Proszę o podanie uzasadnienia w komentarzu do zadania.");
        
    }
}
