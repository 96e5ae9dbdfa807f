/*
 * Validates the registration of an invoice. It first asks ValidatorTools for two duplicate checks,
 * one by document barcode and one by invoice data, and maps each returned status string to a
 * global error. Then it checks the merit-person field, the order of the issue and receipt dates,
 * and the bank account against the payment condition. Every check adds its own errors and none
 * returns early, so one submission reports every problem found.
 */
package com.valdador.pwfl.util.extension.faktury.validators;

import com.talrarex.util.extension.P0056.P0056Tools;
import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;
import com.valdador.pwfl.util.extension.ValidatorTools;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@CustomValidator
public class RegisterInvoiceValidator_Register implements CustomValdadorFormValidator {
	 
	public static Logger log = Logger.getLogger(RegisterInvoiceValidator_Register.class);

    @Override
    public void validate(CustomActivityForm form, ValidationErrors errors, CustomParameter ... paramArgs) {
    	
        /* Sprawdzenie czy Faktura istnieje już w systemie */
        String barcodeOk = ValidatorTools.P0056fakturyCheckBarcodeDuplicate(form, errors, paramArgs);
        // The helper answers with a status string. "FALSE" means the document id is already used
        // and "ERROR" means the check itself failed; any other value adds nothing.
        if(barcodeOk.compareTo("FALSE") == 0)
        {
        	errors.addGlobalError("Faktura o podanym ID dokumentu istnieje już w systemie. Należy użyć nowego kodu kreskowego.");
        }
        else if(barcodeOk.compareTo("ERROR") == 0)
        {
        	errors.addGlobalError("Wystąpił błąd podczas sprawdzania ID dokumentu. Spróbuj ponownie.");
        }

        /* Sprawdzenie czy Faktura istnieje już w systemie */
        String duplikatOk = ValidatorTools.P0056fakturyCheckDuplicate(form, errors, paramArgs);
        // This uses the same status convention as the barcode check, here for an invoice with the
        // same number, date and supplier, as the message states.
        if(duplikatOk.compareTo("FALSE") == 0)
        {
        	errors.addGlobalError("Faktura o o podanym numerze, dacie i dostawcy jest już wprowadzona w systemie. Proces nie może być kontynuowany.");
        }
        else if(duplikatOk.compareTo("ERROR") == 0)
        {
        	errors.addGlobalError("Wystąpił błąd podczas sprawdzania duplikatu faktury. Spróbuj ponownie.");
        }
        
        Map<String, String> mMapaWartosci = form.getVariables();
        
        /* Sprawdzanie czy wypełnione jest pole Osoba merytoryczna */
        String id_typu_kosztu = mMapaWartosci.get("id_typu_kosztu");
        // Cost types "9" and "99" are exempt from the merit-person requirement. Every other type,
        // compared as a string, must have that field filled.
        if(id_typu_kosztu.compareTo("9") != 0 && id_typu_kosztu.compareTo("99") != 0)
		{
			String osoba_merytoryczna = mMapaWartosci.get("osoba_merytoryczna");
			// StringUtils.isEmpty treats both null and "" as missing, so an absent variable is
			// reported as an error instead of being dereferenced.
			if(StringUtils.isEmpty(osoba_merytoryczna)) 
    		{
	            errors.addFormFieldError("osoba_merytoryczna", "Proszę uzupełnić pole <Osoba merytoryczna>.");
    		}	
		}
        
        /* Sprawdzenie daty wystawienia i wpływu faktury */
		String data_wystawienia = mMapaWartosci.get("data_wystawienia_faktury");
		String data_wplywu = mMapaWartosci.get("data_wplywu_faktury");
		// Following the message, a positive result is taken to mean the issue date is later than
		// the receipt date. The same error is attached to both date fields so that each one is
		// marked.
		if(P0056Tools.compareTwoDates(data_wystawienia, data_wplywu) > 0)
		{
			errors.addFormFieldError("data_wystawienia_faktury", "Data wystawienia faktury nie może być późniejsza niż data wpływu.");
			errors.addFormFieldError("data_wplywu_faktury", "Data wystawienia faktury nie może być późniejsza niż data wpływu.");
		}
        
        /* Sprawdzanie czy wypełnione jest pole nr rachunku bankowego */
        String nr_rachunku_bankowego = mMapaWartosci.get("nr_rachunku_bankowego");
        String warunek_platnosci = mMapaWartosci.get("warunek_platnosci");
		// Payment condition "00" waives the account number, and for every other condition an empty
		// account is an error. Unlike the merit-person check, this compares directly with "", so
		// both variables must be present.
		if(warunek_platnosci.compareTo("00") != 0 && nr_rachunku_bankowego.compareTo("") == 0)
        {
            errors.addFormFieldError("nr_rachunku_bankowego", "Proszę uzupełnić pole <Nr rachunku bankowego>.");
        }
        
    }
}
