/*
 * Allows the scan action only for processes created by hand. It decides this from the
 * creation-method variable and adds one global error for any other value, which is the reverse of
 * the return-to-group rule.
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
public class RegisterInvoiceValidator_Scan implements CustomValdadorFormValidator {
	 
	public static Logger log = Logger.getLogger(RegisterInvoiceValidator_Scan.class);

    @Override
    public void validate(CustomActivityForm form, ValidationErrors errors, CustomParameter ... paramArgs) {
    	
    	 Map<String, String> mMapaWartosci = form.getVariables();
    	 
    	 String sposob_utworzenia = mMapaWartosci.get("sposob_utworzenia_procesu");
   		 // Any value other than the exact manual marker, including an empty value, is rejected.
   		 if(sposob_utworzenia.compareTo("ręczny") != 0)
   		 {
   		 	errors.addGlobalError("Przycisk niedostępny dla procesów z automatycznie podłączonym dokumentem.");
   		 }
        
    }
}
