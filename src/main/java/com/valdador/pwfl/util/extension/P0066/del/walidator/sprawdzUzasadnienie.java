/*
 * Requires justification fields for two actions, picked by task definition id and action name.
 * Rejecting or withdrawing at "akceptacja_delegacji" needs "uzasadnienie_cofniecia" filled.
 * Forwarding for acceptance from "wnioskowanie_o_delegacj" needs "uzasadnienie_kosztow" only when
 * the estimated cost choice is one of two specific labels.
 */
package com.valdador.pwfl.util.extension.P0066.del.walidator;

import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;

import java.util.Map;

import jxl.common.Logger;

@CustomValidator
public class sprawdzUzasadnienie implements
		CustomValdadorFormValidator{

	private static Logger log = Logger.getLogger(sprawdzUzasadnienie.class);

	public void validate(CustomActivityForm customActivityForm, ValidationErrors validationErrors, CustomParameter ... customParameter) {
		
		String sNazwaAkcji;
		String sIdZadania;
	
		//pozyskamy nazwę kliknięego przycisku, (oraz etap)
		sNazwaAkcji = customActivityForm.getActionName();
        sIdZadania = customActivityForm.getActivityDefId();        
        
        if(sIdZadania.equals("akceptacja_delegacji") && (sNazwaAkcji.equals("odrzuc_wniosek") || sNazwaAkcji.equals("cofnij"))){
        	
        	Map<String, String> mMapaWartosci= customActivityForm.getVariables(); 
            String sUzasadnienie = mMapaWartosci.get("uzasadnienie_cofniecia");
              
        	// Only the exact empty string is rejected; a value of spaces counts as filled.
        	if(sUzasadnienie.equals("")){
        		
        		validationErrors.addFormFieldError("uzasadnienie_cofniecia", "Uzupełnij uzasadnienie cofniecia wniosku!");
        	}
        }
        else if(sIdZadania.equals("wnioskowanie_o_delegacj") && sNazwaAkcji.equals("przekaz_do_akceptacji")){
        	
        	Map<String, String> mMapaWartosci= customActivityForm.getVariables();
            String sUzasadnienie = mMapaWartosci.get("uzasadnienie_kosztow");
            String sKoszt = mMapaWartosci.get("szacowany_koszt_delegac");
              
        	// The cost choice is matched as an exact string, including spaces, the decimal comma
        	// and the currency sign, so these labels must stay identical to the form's options.
        	// Any other choice lets an empty justification pass.
        	if(sUzasadnienie.equals("") && (sKoszt.equals("delegacja krajowa - powyżej 1500,00 zł") || sKoszt.equals("delegacja zagraniczna - powyżej 4000,00 zł"))){
        		
        		validationErrors.addFormFieldError("uzasadnienie_kosztow", "Uzupełnij uzasadnienie kosztów!");
        	}       
        }
        
}

}
