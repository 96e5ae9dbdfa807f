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
public class ApplicationAcceptanceValidator_Send implements CustomValdadorFormValidator {

	public static Logger log = Logger.getLogger(ApplicationAcceptanceValidator_Send.class);
	
	/**
	 * Errors are only added to validationErrors, never thrown, and both branches cannot apply at
	 * once.
	 */
	@Override
	public void validate(CustomActivityForm customActivityForm, ValidationErrors validationErrors, CustomParameter... customParameter) {
		
		Map<String, String> mMapaWartosci = customActivityForm.getVariables();
		// decyzja must match one of the two labels exactly, including Polish characters and case;
		// any other value passes without either check.
		String decyzja = mMapaWartosci.get("decyzja");
		//gdy zaakceptowano urlop nalezy sprawdzic, czy nie istnieje inny wniosek
		//z tego miesiaca, ktory nie jest uzupelniajacy
		if(decyzja.compareTo("Akceptuję") == 0) {
			ValidatorTools.P0056urlopySprawdzUrlopUzupelniajacy(customActivityForm, validationErrors);
		}
		//gdy nie zaakceptowano wniosku, prosze o podanie uzasadnienia w komentarza
		if(decyzja.compareTo("Nie akceptuję") == 0) {
			ValidatorTools.checkComment(customActivityForm, validationErrors, "Proszę o podanie uzasadnienia w komentarzu do zadania.");
		}
		
	}
	
	
}
