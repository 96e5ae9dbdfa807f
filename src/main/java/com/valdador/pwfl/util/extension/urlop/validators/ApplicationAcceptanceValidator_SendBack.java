/*
 * Checks a leave application being sent back. It adds a global error when the form variable
 * typ_konta is exactly "grupowe", and it always asks ValidatorTools to require a justification
 * comment. The two checks are independent, so a group-account application can collect both errors.
 */
package com.valdador.pwfl.util.extension.urlop.validators;

import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;
import com.valdador.pwfl.util.extension.ValidatorTools;

import java.util.Map;

import org.apache.log4j.Logger;

@CustomValidator
public class ApplicationAcceptanceValidator_SendBack implements CustomValdadorFormValidator {

	public static Logger log = Logger.getLogger(ApplicationAcceptanceValidator_SendBack.class);
	
	@Override
	public void validate(CustomActivityForm customActivityForm, ValidationErrors validationErrors, CustomParameter... customParameter) {
		
		Map<String, String> mMapaWartosci = customActivityForm.getVariables();
		String typ_konta = mMapaWartosci.get("typ_konta");
		
		if(typ_konta.compareTo("grupowe") == 0) {
			// The error is global rather than tied to a field, and validation continues, so the
			// comment check below still runs.
			validationErrors.addGlobalError("Przycisk jest nieaktywny dla wniosków złożonych na koncie grupowym. Możliwe jest tylko zaakceptowanie lub odrzucenie wniosku.");
		}
		
		//prosze o podanie uzasadnienia w komentarzu
		ValidatorTools.checkComment(customActivityForm, validationErrors, "Proszę o podanie uzasadnienia w komentarzu do zadania.");
		
	}
	
	
}
