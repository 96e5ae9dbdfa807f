/*
 * Validates an invoice before it is booked in iScala. First it limits the iScala number to 25
 * characters and repeats the invoice duplicate check. Then it turns the form variables into row
 * lists with convertFromMapToListOfMaps, one list per group of table columns, and passes them to
 * the posting and VAT helpers. The net-partial-amount rows built for the posting-sum check are
 * reused by the VAT-sum check, so both compare against the same posting amounts. After the
 * date-order check, the iScala duplicate check runs last, and every check adds errors without
 * stopping the others.
 */
package com.valdador.pwfl.util.extension.faktury.validators;

import com.talrarex.util.extension.P0056.P0056Tools;
import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;
import com.valdador.pwfl.util.extension.ValidatorTools;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

@CustomValidator
public class VerifyInvoiceValidator_BookInIScala implements CustomValdadorFormValidator {
	 
	public static Logger log = Logger.getLogger(VerifyInvoiceValidator_BookInIScala.class);

    @Override
    public void validate(CustomActivityForm form, ValidationErrors errors, CustomParameter ... paramArgs) {
    	
    	// Single fields are read from this map, while each table check builds its own row list
    	// through ValidatorTools.
    	Map<String, String> mMapaWartosci = form.getVariables();
		
		/* Sprawdzenie poprawności pola nr faktury iscala */
    	String nr_faktury_iscala = mMapaWartosci.get("nr_faktury_iscala");
    	// More than 25 characters fails and exactly 25 passes. The variable must be present, since
    	// length() is called on it directly.
    	if(nr_faktury_iscala.length() > 25)
    	{
    		errors.addFormFieldError("nr_faktury_iscala", "Pole <Nr faktury iScala> nie może być dłuższe niż 25 znaków.");
    	}
		
		/* Wywołanie walidatora sprawdzającego czy Faktura istnieje już w systemie */
        String duplikatOk = ValidatorTools.P0056fakturyCheckDuplicate(form, errors, paramArgs);
        // The helper returns a status string: "FALSE" for an existing invoice with the same
        // number, date and supplier, and "ERROR" when the check failed. Any other value adds
        // nothing.
        if(duplikatOk.compareTo("FALSE") == 0)
        {
        	errors.addGlobalError("Faktura o o podanym numerze, dacie i dostawcy jest już wprowadzona w systemie. Proces nie może być kontynuowany.");
        }
        else if(duplikatOk.compareTo("ERROR") == 0)
        {
        	errors.addGlobalError("Wystąpił błąd podczas sprawdzania duplikatu faktury. Spróbuj ponownie.");
        }
        
    	/* Pobranie wartości pól tabeli Sprawdzenie sumy dekretacji */
    	List<Map<String, String>> sprawdzenieSumTabela = ValidatorTools.convertFromMapToListOfMaps
								  (form, form.getVariables(), 
								   new String[] {"kwota_czastkowa_netto"});
		
		/* Wywołanie funkcji - Sprawdzenie Sumy Dekretacji */
		ValidatorTools.P0056fakturySprawdzSumyDekretacji(sprawdzenieSumTabela, form.getVariables(), errors);
		
		/* Pobranie wartości pól tabeli Sprawdzenie Kolumn Dekretacji */
		List<Map<String, String>> sprawdzenieKolumnTabela = ValidatorTools.convertFromMapToListOfMaps
								  (form, form.getVariables(), 
								   new String[] {"konto_fin", "cpk", "sbu", "kwota_czastkowa_netto", 
								   				 "procent", "opis_linii", "konto_pln", 
								   				 "kupnkup", "nr_alloy"});
	
		/* Wywołanie funkcji - Sprawdzenie Kolumn Dekretacji */
	    ValidatorTools.P0056fakturySprawdzKolumnyDekretacji(sprawdzenieKolumnTabela, form, errors);
		
		/* Pobranie wartości pól tabeli Sprawdzenie Sum Vatu */
    	List<Map<String, String>> sprawdzenieSumTabelaVat = ValidatorTools.convertFromMapToListOfMaps
								  (form, form.getVariables(), 
								   new String[] {"kwota_netto"});
	
		/* Wywołanie funkcji - Sprawdzenie Sum Vatu */
		ValidatorTools.P0056fakturySprawdzSumyVat(sprawdzenieSumTabela, sprawdzenieSumTabelaVat, form, errors);
	    
		/* Pobranie wartości pól tabeli Sprawdzenie Kolumn Vatu */
		List<Map<String, String>> sprawdzenieKolumnTabelaVat = ValidatorTools.convertFromMapToListOfMaps
								  (form, form.getVariables(), 
								   new String[] {"kwota_netto", "kod_stawki_vat", 
								   				 "procent_vat", "kwota_vat", "kwota_brutto", 
								   				 "data_odliczenia_vat"});
	
		/* Wywołanie funkcji Sprawdzenie Kolumn Vatu */
	    ValidatorTools.P0056fakturySprawdzKolumnyVat(sprawdzenieKolumnTabelaVat, form, errors);
	    
	    /* Sprawdzenie daty wystawienia i wpływu faktury */
		String data_wystawienia = mMapaWartosci.get("data_wystawienia_faktury");
		String data_wplywu = mMapaWartosci.get("data_wplywu_faktury");
		// This is the same date rule as at registration: a positive comparison is treated as an
		// issue date after the receipt date, and both fields are flagged.
		if(P0056Tools.compareTwoDates(data_wystawienia, data_wplywu) > 0)
		{
			errors.addFormFieldError("data_wystawienia_faktury", "Data wystawienia faktury nie może być późniejsza niż data wpływu.");
			errors.addFormFieldError("data_wplywu_faktury", "Data wystawienia faktury nie może być późniejsza niż data wpływu.");
		}
		
		/* Sprawdzenie czy faktura istnieje już w iScali */
		ValidatorTools.P0056fakturyCheckDuplicateInScala(form, errors);
    }
}
