/*
 * Checks the form variables before an invoice is sent. It adds a field error when typ_kosztu is
 * exactly "Nieznany". It also adds one when id_typu_kosztu is exactly "9" and osoba_merytoryczna
 * is empty. The two checks are independent, so one call can add both errors.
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
public class CostTypeValidator_Send implements CustomValdadorFormValidator {
	public static Logger log = Logger.getLogger(CostTypeValidator_Send.class);

	@Override
	public void validate(CustomActivityForm customActivityForm, ValidationErrors errors, CustomParameter... customParam) {
		
		Map<String, String> mMapaWartosci = customActivityForm.getVariables();
		//sprawdz, czy faktura nie ma nieznanego typu kosztu
		String typ_kosztu = mMapaWartosci.get("typ_kosztu");
		// Expects typ_kosztu to be present; compareTo on a null value would throw
		// NullPointerException.
		if(typ_kosztu.compareTo("Nieznany")==0) {
			errors.addFormFieldError("typ_kosztu", "Prosz\u0119 zmieni\u0107 warto\u015B\u0107 w polu <Typ kosztu>.");
		}
		
		//sprawdz, czy dla typu kosztu o id 9 uzupelniono osobe merytoryczna
		String id_typu_kosztu = mMapaWartosci.get("id_typu_kosztu");
		// Matching is on the exact string, so values such as " 9" or "09" skip the check.
		if(id_typu_kosztu.compareTo("9")==0) {
			String osoba_merytoryczna = mMapaWartosci.get("osoba_merytoryczna");
			// Only an empty string fails; a value made only of spaces passes.
			if(osoba_merytoryczna.compareTo("")==0) {
				errors.addFormFieldError("osoba_merytoryczna", "Prosz\u0119 uzupe\u0142ni\u0107 pole <Osoba merytoryczna>.");
			}
		}
	}
}
