/*
 * Checks two steps, picked by task definition id and clicked action. Forwarding with
 * "przekaz_do_interpretacj" from "potwierdzenie_rozliczen" needs an interpreting person and then a
 * task comment. Approving on "interpretacja_rozliczen" needs only a comment. Comment checks go
 * through ValidatorTools.wymogKomentarza, which requires a comment no older than the task's
 * activation.
 */
package com.valdador.pwfl.util.extension.P0066.del.walidator;

import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;

import java.util.Map;

import jxl.common.Logger;

public class sprawdzInterpretatora implements
		CustomValdadorFormValidator{

	private static Logger log = Logger.getLogger(sprawdzInterpretatora.class);

	public void validate(CustomActivityForm customActivityForm, ValidationErrors validationErrors, CustomParameter ... customParameter) {
		
		String nazwaAkcji;
		String idZadania;
	
		//pozyskamy nazwę kliknięego przycisku, (oraz etap)
		
        nazwaAkcji = customActivityForm.getActionName();
        
        idZadania = customActivityForm.getActivityDefId();        
        
        if(idZadania.equals("potwierdzenie_rozliczen") && nazwaAkcji.equals("przekaz_do_interpretacj")){
        	
        	Map<String, String> mapaWartosci= customActivityForm.getVariables(); 
            String uzasadnienie = mapaWartosci.get("osoba_interpretujaca_ro");
              
     
        	// The comment is demanded only once the person is filled in, so an empty person field
        	// yields just the field error.
        	if(uzasadnienie.equals("")){
        		
        		validationErrors.addFormFieldError("osoba_interpretujaca_ro", "Uzupełnij osobę interpretującą!");
        		
        	}
        	else{
        		ValidatorTools.wymogKomentarza(customActivityForm, validationErrors, "Proszę podać zapytanie w postaci komentarza do zadania.");      	
        	}  
        	
        }else if(idZadania.equals("interpretacja_rozliczen") && nazwaAkcji.equals("zatwierdz")){
        	
        	// No field is checked on this step; the only condition is a comment added from this
        	// task's activation onward.
        	ValidatorTools.wymogKomentarza(customActivityForm, validationErrors, "Proszę podać odpowiedź w postaci komentarza do zadania.");   
        	
        	
        }
        
     
	
}

}
