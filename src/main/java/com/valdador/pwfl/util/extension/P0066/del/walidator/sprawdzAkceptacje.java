/*
 * Validates the cost acceptance step. When the "zatwierdz" action is taken on task
 * "akceptacja_kosztow" and the "akceptacja" value contains "nie" in any letter case, a task
 * comment no older than the task's activation is required through ValidatorTools.wymogKomentarza.
 */
package com.valdador.pwfl.util.extension.P0066.del.walidator;

import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;

import java.util.Map;

import jxl.common.Logger;

public class sprawdzAkceptacje implements
		CustomValdadorFormValidator{
	
	private static Logger log = Logger.getLogger(sprawdzInterpretatora.class);

	public void validate(CustomActivityForm customActivityForm, ValidationErrors validationErrors, CustomParameter ... customParameter) {
		
		String nazwaAkcji;
		String idZadania;
	
		//pozyskamy nazwę kliknięego przycisku, (oraz etap)
		
        nazwaAkcji = customActivityForm.getActionName();
        
        idZadania = customActivityForm.getActivityDefId();        
        
        if(idZadania.equals("akceptacja_kosztow") && nazwaAkcji.equals("zatwierdz"))
        {
        	
        	Map<String, String> mapaWartosci= customActivityForm.getVariables(); 
            String akceptacja = mapaWartosci.get("akceptacja");
                       
     
        	// String.valueOf turns a missing value into "null", which contains no "nie", so an
        	// absent variable passes. The boolean returned by wymogKomentarza is ignored because
        	// the error is already recorded.
        	if(String.valueOf(akceptacja).toLowerCase().contains("nie")){
        		ValidatorTools.wymogKomentarza(customActivityForm, validationErrors, "Proszę podać powód odrzucenia rozliczenia.");    		
        	}    
        }
     
	
}


}
