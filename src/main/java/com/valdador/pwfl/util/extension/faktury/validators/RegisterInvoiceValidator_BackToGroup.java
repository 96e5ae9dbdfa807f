/*
 * Blocks the return-to-group action for processes a user started by hand. It decides this from the
 * creation-method variable of the form, adds one global error when the process was started
 * manually, and checks nothing else.
 */
package com.valdador.pwfl.util.extension.faktury.validators;

import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;

import java.util.Map;

import org.apache.log4j.Logger;

@CustomValidator
public class RegisterInvoiceValidator_BackToGroup implements CustomValdadorFormValidator {
	 
	public static Logger log = Logger.getLogger(RegisterInvoiceValidator_BackToGroup.class);

    @Override
    public void validate(CustomActivityForm form, ValidationErrors errors, CustomParameter ... paramArgs) {
    	
    	 Map<String, String> mMapaWartosci = form.getVariables();
    	 
    	 String sposob_utworzenia = mMapaWartosci.get("sposob_utworzenia_procesu");
   		 // This is an exact, case-sensitive match on the manual marker, so any other creation
   		 // method, including an empty value, passes. The variable must be present, because
   		 // compareTo is called on it.
   		 if(sposob_utworzenia.compareTo("ręczny") == 0)
   		 {
   		 	errors.addGlobalError("Przycisk niedostępny dla procesów rozpoczętych ręcznie przez użytkownika.");
   		 }
        
    }
}
