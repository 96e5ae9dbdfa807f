/*
 * Guards sending a verification task to consultation, using the same two steps as the
 * registration-stage variant. Both consultant variables must be non-empty, and then the shared
 * justification-comment check runs with its own message.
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
public class VerifyInvoiceValidator_Consult implements CustomValdadorFormValidator {
	 
	public static Logger log = Logger.getLogger(VerifyInvoiceValidator_Consult.class);

    @Override
    public void validate(CustomActivityForm form, ValidationErrors errors, CustomParameter ... paramArgs) {
    	
        Map<String, String> mMapaWartosci = form.getVariables();
        
    	String konsultant = mMapaWartosci.get("konsultant");
    	String konsultant_login = mMapaWartosci.get("konsultant_login");
    	// An empty name or an empty login each flags the consultant field. Both values must be
    	// present, because compareTo is called on them.
    	if(konsultant.compareTo("") == 0 || konsultant_login.compareTo("") == 0)
    	{
    		errors.addFormFieldError("konsultant", "Przed wysłaniem zadania do konsultacji należy wybrać Konsultanta z listy.");
    	}
        
        // This runs whatever the consultant check found, so a missing consultant and a missing
        // comment are reported in one pass.
        ValidatorTools.checkComment(form, errors, "Proszę o podanie uzasadnienia w komentarzu do zadania.");
    }
}
