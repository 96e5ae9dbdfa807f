/*
 * Writes the PZ lines chosen by the user into a process activity's context. Each column of a
 * dynamic table is one context variable holding semicolon-separated values, one per row. save
 * reads the context map and deletes the rows whose typ_linii is PZ. It then appends one value to
 * every column for each attached PZ: mapped columns get the PZ's field, typ_linii gets the literal
 * PZ, the percent column gets the share of the net amount, and every other column gets an empty
 * cell. The map is stored back and success reported; a null or empty context map leaves the preset
 * failure result.
 */
package com.talrarex.util.extension.procesfaktur.other;

import com.talrarex.CUF.util.extension.DynamicTableFunctions;
import com.talrarex.CUF.util.extension.SharkClientFunctions;
import com.talrarex.PZ.util.Configuration;
import com.talrarex.PZ.util.form.pzsaver.PZSaver;
import com.talrarex.PZ.util.objects.CustomSaveResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.SharkTransaction;

public class CustomPzSaver implements PZSaver {
	
	Logger log = Logger.getLogger(CustomPzSaver.class);

	/**
	 * Keys are field names of an attached PZ record and values are context column names; the PZ
	 * key is handled specially in save and writes the literal PZ instead of a record field.
	 */
	public static final Map<String, String> MAPPINGS = new HashMap<String,String>();
	static {
		MAPPINGS.put("RECEIPT_KEY", "id_linii_pz");
		MAPPINGS.put("ORDER_NO", "nr_zamowienia");
		MAPPINGS.put("LINE_NO", "pozycja_zamowienia");
		MAPPINGS.put("QTY_ARRIVED", "ilosc");
		MAPPINGS.put("DESCRIPTION", "opis");
		MAPPINGS.put("WARTOSC_Z_FAKTURY", "wartosc_netto_dekret");
        MAPPINGS.put("PZ", "typ_linii");
	}
	/**
	 * All table columns; passed to the delete call and used to pad columns not covered by
	 * MAPPINGS, so a column added here without a mapping receives empty cells.
	 */
	public static final String COLUMNS[] = new String[]{
			"id_linii_pz",
			"wartosc_netto_dekret",
			"procent_wartosci_dekret", 
			"kod_a",
			"kod_b",
			"wlasciciel_mpk", 
			"wlasciciel_mpk_login",
			"kod_c",
			"kod_d",
			"kod_e",
			"kod_f",
			"id_dzialania",
			"kod_g",
			"typ_preliminarza",
			"kod_h",
			"kod_i",
			"kod_j",
			
			"opis",
			"kod_przetwarzania",
			"typ_linii",
			"etap_dodania_wiersza",
			
			"ilosc",
			"nr_zamowienia", 
			"pozycja_zamowienia",
			"charakterystyka_kolumn",
			};
	
	@SuppressWarnings("unchecked")
	@Override
	public CustomSaveResult save(SharkTransaction st, String processId,
			String activityId, Configuration conf,
			List<Map<String, String>> attachedPZs) throws Exception {
		// Zwracany obiekt zawierający informację o sukcesie operacji.
		CustomSaveResult result = new CustomSaveResult();
		// This failure result stays in place unless the whole save completes.
		result.setSuccess(false);
		result.setErrorMessage("Wystąpił błąd podczas zapisu linii PZ.");
		
		// Nazwy kolumn znajdują się powyżej w polu COLUMNS[].
		log.debug("Pobranie mapy kontekstowej zadania.");
		Map<String, Object> activityContextMap = SharkClientFunctions.getActivityContextMap(st, processId, activityId);
		
		if(activityContextMap != null && activityContextMap.size() > 0) {
			log.debug("Pobranie mapy kontekstowej zadania powiodło się.");
			
			// The net invoice amount is the base for every percentage; a missing or zero value
			// makes each percent 0.0.
			Double netAmount = (Double)activityContextMap.get("kwota_netto");
			
			log.debug("Usunięcie linii typu PZ.");
			//usuń linie
			Map<String, String> conditions = new HashMap<String, String>();
			conditions.put("typ_linii", "PZ");
			
			// The delete returns updated column values, which replace the old entries in the map.
			activityContextMap.putAll(DynamicTableFunctions.deleteRecordsAllConditions(activityContextMap, COLUMNS, conditions));
			log.debug("Usunięcie linii powiodło się.");
			
			boolean tableIsEmpty = true;
			// typ_linii is sampled to see whether non-PZ rows survived the delete; an empty string
			// means the table is now empty.
			String exampleColumn = (String)activityContextMap.get("typ_linii");
			
			if (!exampleColumn.isEmpty()) {
				tableIsEmpty = false;
			}
			
			log.debug("Zapis podłączonych PZ do zmiennych procesu.");
			// zapisać dane PZ przekazane jako argument wywołania metody
			boolean firstPz = true;
			for (Map<String, String> attachedPz : attachedPZs) {
	
				//przepisz wartości według mapowań
				for (String mappingKey : MAPPINGS.keySet()) {
					String valueToSet = (String)activityContextMap.get(MAPPINGS.get(mappingKey));
					log.debug("mappingKey="+mappingKey+", valueToSet="+valueToSet);
					
					//ustaw separator między wartościami
					if ( ((!tableIsEmpty) || !valueToSet.isEmpty()) ) {
						valueToSet += ";";
					}
					
					if (mappingKey.equalsIgnoreCase("PZ")) {
						valueToSet += "PZ";
					} else {
						String attachedPzValue = attachedPz.get(mappingKey);
						if (attachedPzValue != null) {
							// Semicolons inside values become commas so they cannot be read as
							// cell separators.
							attachedPzValue = attachedPzValue.replace(";", ",");
						}
						// A field missing from the PZ record is appended as the text null.
						valueToSet += attachedPzValue;
						
						if (mappingKey.equalsIgnoreCase("WARTOSC_Z_FAKTURY")) {
							String percentValueToSet = (String)activityContextMap.get("procent_wartosci_dekret");
							if ( ((!tableIsEmpty) || !percentValueToSet.isEmpty()) ) {
								percentValueToSet += ";";
							}
							// The percent column grows together with WARTOSC_Z_FAKTURY, so it
							// gains one cell per PZ and stays aligned with the other columns.
							percentValueToSet += countPercent(netAmount, attachedPz.get(mappingKey));
							
							//wypisz na kontekst
							activityContextMap.put("procent_wartosci_dekret", percentValueToSet);
						}
					}
					activityContextMap.put( MAPPINGS.get(mappingKey) , valueToSet);
				}
				// Columns outside the mappings and the percent column get an empty entry per PZ.
				for (String column : COLUMNS) {
					if (MAPPINGS.containsValue(column) || column.equals("procent_wartosci_dekret")) {
						continue;
					}
					String emptyValueToSet = (String)activityContextMap.get(column);
					// Padding uses firstPz rather than the current value, so in an empty table the
					// first PZ adds an empty cell and each later PZ adds a ";", which leaves two
					// empty cells after two PZs.
					if (!tableIsEmpty || !firstPz) {
						emptyValueToSet += ";";
					}
					activityContextMap.put(column, emptyValueToSet);
				}
				firstPz = false;
			}
			log.debug("Zapis powiódł się.");
			
			log.debug("Zapis mapy kontekstowej zadania.");
			// Only this call persists the changes; until then every edit is on the in-memory map.
			SharkClientFunctions.setActivityContextMap(st, processId, activityId, activityContextMap);
			log.debug("Zapis mapy kontekstowej powiódł się.");
			
			result.setSuccess(true);
		}
		

		return result;
	}
	
	/**
	 * Returns partialAmount as a percentage of amount, via Double.toString: amount 200 and "50"
	 * give "25.0". A null or zero amount gives "0.0", and an unparsable partial amount counts as
	 * 0.
	 */
	private String countPercent(Double amount, String partialAmount) {
		Double percent = 0D;
		
		if (amount != null && amount != 0) {

			Double partialAmountVal = 0D;
			
			try {
				partialAmountVal = Double.valueOf(partialAmount);
			} catch (Exception e) {}
			
			percent = (partialAmountVal / amount) * 100;
		}
		
		return percent.toString();
	}

}
