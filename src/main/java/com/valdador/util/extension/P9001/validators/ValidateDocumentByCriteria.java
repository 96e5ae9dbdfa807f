/*
 * Requires a document of a class only when a value meets a condition: equal to, or different from,
 * an expected value. Five positional parameters configure it. The value compared is the third
 * parameter's getValue, while its getId names the field in the message. The document lookup
 * delegates to ValidateDocument.validatorCheckAddingDocument.
 */
package com.valdador.util.extension.P9001.validators;

import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;

import org.apache.log4j.Logger;

@CustomValidator(description = "Walidacja wypełnienia odbiorcy zadania, zadanie zawiera następujące prametry "
		+ "1. Ustawić na FALSE  gdy dokument mógł być dodany w innym zadaniu i TRUE gdy miał być dodany w tym zadaniu "
		+ " 2. Nazwa klasy dokumentów 3. pole z którego pobieramy warto do porównania "
		+ " 4. Ustawić FALSE gdy ma być różna od oczekiwanej wartości "
		+ " lub TRUE gdy ma być taka sama 5. oczekiawana wartość", parameters = {
		"inThisActiv", "docClass", "fieldId", "isEquals",
		"fieldExpectValue" })
public class ValidateDocumentByCriteria implements CustomValdadorFormValidator {

	private static Logger log = Logger
			.getLogger(ValidateDocumentByCriteria.class);

	/**
	 * Walidacja dodania dokumentu zależnie od wartości pola
	 *
	 * @param customActivityForm
	 * @param validationErrors
	 */
	@Override
	public void validate(CustomActivityForm customActivityForm,
			ValidationErrors validationErrors,
			CustomParameter... customParameters) {
		log.debug("Uruchamiam walidację dla procesu umów");
		String sInThisActiv = customParameters[0].getId();
		String sDocClass = customParameters[1].getId();
		String sFieldId = customParameters[2].getId();
		String sFieldValue = customParameters[2].getValue();
		String sIsEquals = customParameters[3].getId();
		String sFieldExpectValue = customParameters[4].getId();

		String sProcessId = customActivityForm.getProcessId();
		String sActivityId = customActivityForm.getActivityId();

		String sActivity = "";
		// As in ValidateDocument, only "false", in any case, widens the search to the whole
		// process.
		sActivity = sInThisActiv.equalsIgnoreCase("false") ? ""
				: sActivityId;
		// Only "FALSE", in any case, selects the "differs" rule; any other text, including empty,
		// means "equals".
		boolean iIsEquals = sIsEquals.equalsIgnoreCase("FALSE") ? false : true;
		String sEqAlert = iIsEquals ? " równej " : " różnej od ";

		// Example: isEquals true, expected "Tak", field id "typ_umowy" and class "Umowy" give "Dla
		// wartości  równej 'Tak' w polu typ umowy należy dodać dokument do klasy Umowy".
		String sAlert = "Dla wartości " + sEqAlert + "'" + sFieldExpectValue
				+ "' w polu " + sFieldId.replace("_", " ")
				+ " należy dodać dokument do klasy " + sDocClass;
		// When the condition is not met, no document is looked up and no error is added. For
		// example, isEquals true with value "Nie" and expected "Tak" skips the check.
		if (iIsEquals && sFieldValue.equals(sFieldExpectValue)) {
			log.debug("Poszukuję dokumentu dla równej wartości");
			if (!ValidateDocument.validatorCheckAddingDocument(sProcessId,
					sActivity, sDocClass)) {
				validationErrors.addGlobalError(sAlert);

			}
		} else if (iIsEquals == false && !sFieldValue.equals(sFieldExpectValue)) {
			log.debug("Poszukuję dokumentu dla różnej wartości");
			if (!ValidateDocument.validatorCheckAddingDocument(sProcessId,
					sActivity, sDocClass)) {
				validationErrors.addGlobalError(sAlert);

			}
		}
	}
}
