/*
 * Restricts a form button to transport-cost invoices. It reads the cost type id from the form
 * variables and adds one global error unless the id is one of the two transport types, and it
 * checks nothing else.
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
public class InvoiceDescriptionValidator_SendToDelta implements CustomValdadorFormValidator {
	 
	public static Logger log = Logger.getLogger(InvoiceDescriptionValidator_SendToDelta.class);

    @Override
    public void validate(CustomActivityForm form, ValidationErrors errors, CustomParameter ... paramArgs) {
    	
    	 Map<String, String> mMapaWartosci = form.getVariables();
    	 
    	 /* Typy kosztu 9 i 10 dotyczą kosztów transportu */
    	 String id_typu_kosztu = mMapaWartosci.get("id_typu_kosztu");
   		 // The ids are compared as strings, not numbers, so "09" or " 9" would be rejected. The
   		 // variable must be present, because compareTo is called on it directly.
   		 if(id_typu_kosztu.compareTo("9") != 0 && id_typu_kosztu.compareTo("10") != 0)
   		 {
   		 	errors.addGlobalError("Przycisk dostępny tylko dla faktur dotyczących kosztów transportu.");
   		 }
        
    }
}
