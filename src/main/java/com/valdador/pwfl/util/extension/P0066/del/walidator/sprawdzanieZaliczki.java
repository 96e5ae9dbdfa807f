/*
 * Checks the advance fields when a delegation settlement is forwarded for acceptance from
 * "rozliczenie_delegacji". The amount is parsed first, and a positive amount requires the date the
 * advance was taken and a confirmation value other than "NIE". Other tasks and actions pass
 * without checks.
 */
package com.valdador.pwfl.util.extension.P0066.del.walidator;

import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.Map;

@CustomValidator
public class sprawdzanieZaliczki implements
		CustomValdadorFormValidator{

	public void validate(CustomActivityForm customActivityForm, ValidationErrors validationErrors, CustomParameter ... customParameter) {
		
		ServiceFactory.getCommentService();
		
		String sNazwaAkcji;
		String sIdZadania;
	
		//pozyskamy nazwę kliknięego przycisku, (oraz etap)
		
        sNazwaAkcji = customActivityForm.getActionName();      
        sIdZadania = customActivityForm.getActivityDefId();        
        
        if (sNazwaAkcji.equals("przekaz_do_akceptacji") && sIdZadania.equals("rozliczenie_delegacji"))
        {
        	
        	Map<String, String> mMapaWartosci= customActivityForm.getVariables(); 
        	String sKwotaZaliczki = mMapaWartosci.get("kwota_zaliczki").toString();
            String sDataZaliczki = mMapaWartosci.get("data_pobrania_zaliczki");
        	String sPotwierdzenie = mMapaWartosci.get("potwierdzam_pobranie_za");
        	
        	// A decimal comma is converted to a dot, an empty amount means no advance (as in
        	// ValidatorTools.parseDouble) and an unparsable value is a field error.
        	double dKwotaZaliczki;
        	try {
        		String sKwota = sKwotaZaliczki.trim().replace(',', '.');
        		dKwotaZaliczki = sKwota.isEmpty() ? 0 : Double.parseDouble(sKwota);
        	} catch (NumberFormatException e) {
        		validationErrors.addFormFieldError("kwota_zaliczki", "Podaj poprawną kwotę zaliczki!");
        		// Returning here skips the date and confirmation checks, so an unparsable amount
        		// produces only its own field error.
        		return;
        	}
        	// Zero, empty and negative amounts skip the checks, while "150,00" parses to 150.0 and
        	// triggers them.
        	if(dKwotaZaliczki>0){
        		
        		// The date check and the confirmation check are independent ifs, so both errors
        		// can be reported in one pass. Only the exact value "NIE" counts as unconfirmed.
        		if(sDataZaliczki.equals("")){
        			
        			validationErrors.addFormFieldError("data_pobrania_zaliczki", "Podaj datę pobrania zaliczki!");
        			
        		}if(sPotwierdzenie.equals("NIE")){
        					
        			validationErrors.addFormFieldError("potwierdzam_pobranie_za", "Potwierdź pobranie zaliczki!");    			
        		}
        		
        	}
                	   	
        }

	}

}
