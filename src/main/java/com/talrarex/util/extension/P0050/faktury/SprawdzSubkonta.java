/*
 * Validates the decree table dekret_faktury on a form. validate turns the form variables into one
 * map per row for the five columns in COLUMN_IDS, then checks each row. Amount, percentage and
 * account must be non-blank. Subaccount and cost centre are required only when pm_cust_konto has
 * rows for that account and none of them has an empty subkonto. Errors are tied to the row index
 * and column.
 */
package com.talrarex.util.extension.P0050.faktury;

import com.talrarex.util.extension.P0050.P0050Tools;
import com.talrarex.util.extension.P0050.SQLTools;
import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

@CustomValidator(description = "Walidacja tablicy dynamicznej na formularzu")
public class SprawdzSubkonta implements CustomValdadorFormValidator {
	private static Logger log = Logger.getLogger(SprawdzSubkonta.class);

	final static String[] COLUMN_IDS = new String[] { "konto", "subkonto", "mpk", "kwota_netto_w_walucie_dekret", "procent" };
	private String errorMsg = "Proszę uzuepłnić w tabeli dekretu uzupełnione na czerwono";
	/**
	 * The account value is placed as a LIKE pattern inside single quotes, so a value without
	 * wildcards matches only that exact account.
	 */
	private static final String RECORD_QUERY = "SELECT * FROM pm_cust_konto where konto like '%s'";
	final static int FIRST_RECORD_NO = 6;
	
	@Override
	public void validate(CustomActivityForm customActivityForm, ValidationErrors validationErrors,
			CustomParameter... customParameters) {

		log.debug("Uruchamiam walidację tablicy dynamicznej. Przekazane parametry");

		// Pobierz dane procesowe
		Map<String, String> mProcessMap = customActivityForm.getVariables();

		List<Map<String, String>> decree = getDecree(mProcessMap);

		// Sprawdź tablicę dekretu
		checkDecree(decree, validationErrors);
	}

	private List<Map<String, String>> getDecree(Map<String, String> mProcessMap) {
		return P0050Tools.convertFromMapStringToListOfMaps(mProcessMap, COLUMN_IDS);
	}

	private void checkDecree(List<Map<String, String>> decree,
			ValidationErrors validationErrors) {
		int recordNo = 0;
		for (Map<String, String> record : decree) {
			checkRecord(record, validationErrors,recordNo);
			recordNo++;
		}
	}

	private void checkRecord(Map<String, String> record,
			ValidationErrors validationErrors, int recordNo) {
		
		// This runs one database query per decree row.
		boolean validateRecord = recordAccountMustBeValidate(record);
		
		if(validateRecord){
			checkCell(record, "subkonto", validationErrors, recordNo);
			checkCell(record, "mpk", validationErrors, recordNo);
		}
		
		checkCell(record, "kwota_netto_w_walucie_dekret", validationErrors, recordNo);
		checkCell(record, "procent", validationErrors, recordNo);
		checkCell(record, "konto", validationErrors, recordNo);
		
	}

	private boolean recordAccountMustBeValidate(Map<String, String> record) {

		String konto = record.get("konto");
		// Zabezpieczenie apostrofów przed wstawieniem do zapytania
		String kontoEscaped = konto == null ? null : konto.replace("'", "''");
		//Sprawdź czy rekord z tabeli istnieje
		String query = String.format(RECORD_QUERY,kontoEscaped);
		SQLTools sqlTools = new SQLTools();
		List<Map<String, Object>> findRecords = sqlTools.selectQuery(query);
		
		boolean result = true;
		
		// No matching rows gives false, and so does any row with a null or empty subkonto; for an
		// account with subaccounts 01 and empty the result is false.
		if(findRecords.size() != 0){
			//Sprawdź czy istnieje rekord bez wartości w polu subkonto
			for (Map<String, Object> dbRecord : findRecords) {
				String subaccount = (String) dbRecord.get("subkonto");
				if(subaccount==null || subaccount.isEmpty()){
					result = false;
					break;
				}
			}
		}else{
			result = false;
		}
		
		return result;
	}

	private void checkCell(Map<String, String> record, String id,
			ValidationErrors validationErrors, int recordNo) {
		String cellValue = record.get(id);

		// trim makes a cell holding only spaces count as empty.
		if (cellValue.trim().isEmpty()) {
			validationErrors.addVariableSetFieldError("dekret_faktury",
					recordNo, id, errorMsg);
			// The field is cleared after the first error, so every later error in this validator
			// instance gets an empty message.
			errorMsg = "";
		}
	}

}
