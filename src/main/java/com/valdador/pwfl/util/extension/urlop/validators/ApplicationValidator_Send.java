/*
 * Checks a leave application before it is sent. It reads the form variables and adds field or
 * global errors for several problems: a missing supervisor, dates spanning two months, a leave
 * year that does not match the dates, an end date before the start date, and a year not listed in
 * the "Aktualny rok urlopów" configuration entry. Each check runs even when earlier ones have
 * failed, and the ValidatorTools checks at the end always run too.
 */
package com.valdador.pwfl.util.extension.urlop.validators;

import com.talrarex.util.extension.P0056.P0056Tools;
import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;
import com.valdador.pwfl.util.extension.ValidatorTools;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

@CustomValidator
public class ApplicationValidator_Send implements CustomValdadorFormValidator {

	public static Logger log = Logger.getLogger(ApplicationValidator_Send.class);
	
	@Override
	public void validate(CustomActivityForm customActivityForm, ValidationErrors validationErrors, CustomParameter... customParameter) {
		
		Map<String, String> mMapaWartosci = customActivityForm.getVariables();
		
		//przelozony
		String przelozony = mMapaWartosci.get("przelozony_imie_i_nazwisko");
		// Only an exactly empty name is rejected, so a name made only of spaces passes.
		if(przelozony.compareTo("") == 0) {
			String msg = "Brak zdefiniowanego przełożonego. Wniosek nie może być kontynuowany. Skontaktuj się z administratorem w celu ustawienia przełożonego.";
			validationErrors.addFormFieldError("przelozony_imie_i_nazwisko", msg);
		}
		
		//zgodnosc dat od i do oraz czy z jednego miesiaca
		String dataOd = mMapaWartosci.get("data_nieobecnosci_od");
		String dataDo = mMapaWartosci.get("data_nieobecnosci_do");
		// Dates are split on "-", taking index 0 as the year and index 1 as the month.
		String[] tablicaOd = dataOd.split("-");
		String[] tablicaDo = dataDo.split("-");
		// Only the month parts are compared, so "05" against "06" fails, but the same month in
		// different years passes here. The year check below catches that case through rok_urlopu.
		if(tablicaOd[1].compareTo(tablicaDo[1]) != 0) {
			String msg = "Wniosek może dotyczyć tylko jednego miesiąca kalendarzowego.";
			validationErrors.addFormFieldError("data_nieobecnosci_od", msg);
			validationErrors.addFormFieldError("data_nieobecnosci_do", msg);
		}
		
		String rokUrlopu = mMapaWartosci.get("rok_urlopu");
		// rok_urlopu must equal both the start year and the end year.
		if(rokUrlopu.compareTo(tablicaOd[0]) != 0 || rokUrlopu.compareTo(tablicaDo[0]) != 0) {
			String msg = "Rok urlopu jest inny niż planowane daty urlopu.";
			validationErrors.addFormFieldError("rok_urlopu", msg);
		}
		
		// A positive result means the start date is later than the end date, and the error is
		// attached to both date fields.
		if(P0056Tools.compareTwoDates(dataOd, dataDo) > 0) {
			String msg = "Data końcowa nie może być mniejsza niż data początkowa.";
			validationErrors.addFormFieldError("data_nieobecnosci_od", msg);
			validationErrors.addFormFieldError("data_nieobecnosci_do", msg);
		}
		
		// If the lookup throws, answer stays empty, so the else branch below adds the same global
		// message a second time.
		String answer ="";
		try {
			answer = P0056Tools.getConfigurationData("Aktualny rok urlopów", false);
		}catch(Exception e) {
			String msg = "Wystąpił błąd podczas sprawdzania dostępnego roku urlopu. Spróbuj ponownie.";
			validationErrors.addGlobalError(msg);
			log.error(e.getMessage(), e);
		}
		if(!StringUtils.isEmpty(answer)) {
			// The configuration holds comma-separated years, matched exactly without trimming, so
			// a space after a comma would stop that year from ever matching.
			String[] tablica = answer.split(",");
			boolean rokOk = false;
			for(int i=0;i<tablica.length;i++) {
				if(rokUrlopu.equals(tablica[i])) {
					rokOk = true;
					break;
				}
			}
			if(!rokOk) {
				String msg = "Nie można obecnie składać wniosków na rok %s.";
				validationErrors.addFormFieldError("rok_urlopu", String.format(msg, rokUrlopu));
			}
		} else {
			String msg = "Wystąpił błąd podczas sprawdzania dostępnego roku urlopu. Spróbuj ponownie.";
			validationErrors.addGlobalError(msg);
		}
		
		//w data_nieobecnosci_od oraz data_nieobecnosci_do nie obejmuja dni wolnych oraz weekendow
		ValidatorTools.P0056urlopuSprawdzDniUrlopu(customActivityForm, validationErrors);
		
		//zadana data nie pokrywa sie z wysatanim/grupowym/na zadanie oraz okolicznoscia
		//czyli nie mozna zadac 2 urlopow w tym samym okresie
		ValidatorTools.P0056urlopySprawdzDateZInnymiWnioskami(customActivityForm, validationErrors);
		
	}
	
	
}
