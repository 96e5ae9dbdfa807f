/*
 * Checks the registration number in the first custom parameter against the nr_rejestracyjny column
 * of table pm_idx_pr_zm_poj. When the second parameter gives a positive number and no matching row
 * is found, it adds two global errors. The second parameter is parsed before any query runs, and a
 * value that does not parse stops validation with one error. The lookup binds the number as a
 * named SQL parameter and runs through a shared static SQLFinder. The outcome is reported only
 * through the ValidationErrors object passed in.
 */
package com.valdador.client.validators;

import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;
import com.valdador.pwfl.search.sql.SQLBuilder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.util.FinderFactory;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.type.StandardBasicTypes;

@CustomValidator(description = "Walidacja: sprawdza czy nr rejestracyjny jest zarejestrowany w procesie zarządzania danymi pojazdów", 
parameters = { "Nr rejestracyjny", "Ilość km. do rozliczenia" })
public class VNrRejestracyjny implements CustomValdadorFormValidator {
    
    public static Logger log = Logger.getLogger(VNrRejestracyjny.class);
    // One finder, obtained when the class loads, is shared by every validate call.
    public static SQLFinder finder = FinderFactory.getSQLFinder();
    
    @Override
    public void validate(CustomActivityForm customActivityForm, ValidationErrors validationErrors, CustomParameter... customParameters) {
        log.info("*** Validating VNrRejestracyjny ***");

        // Parameters are read by position: index 0 holds the number to look up and index 1 the km
        // amount. Fewer than two parameters throws ArrayIndexOutOfBoundsException.
        String sNrRejestracyjny = customParameters[0].getValue();
        String sIloscKmDoRozliczenia = customParameters[1].getValue();
        // Accepts a decimal comma, so "12,5" parses as 12.5; an empty or non-numeric value is
        // reported as a validation error.
        double dIloscKmDoRozliczenia;
        try {
            dIloscKmDoRozliczenia = Double.parseDouble(sIloscKmDoRozliczenia.replace(",", "."));
        } catch (NumberFormatException e) {
            log.debug("Invalid km value: " + sIloscKmDoRozliczenia);
            validationErrors.addGlobalError("Proszę podać poprawną ilość km. do rozliczenia.");
            return;
        }
        
        SQLBuilder builderNr = new SQLBuilder();
        // The number is bound to :textcol rather than concatenated into the SQL. The column is
        // aliased sNrZBazy, so addScalar and the row maps both use that key.
        builderNr.setQuery("SELECT nr_rejestracyjny sNrZBazy FROM pm_idx_pr_zm_poj where nr_rejestracyjny=:textcol");
        builderNr.setParameter("textcol", sNrRejestracyjny);
        builderNr.addScalar("sNrZBazy", StandardBasicTypes.STRING);
        List<Map<String, Object>> dataNr = finder.find(builderNr);
        // Starts as "" so that no match leaves it empty; with several rows, the loop keeps the
        // last row's value.
        String sNrRejestracyjnyZBazy = "";
        for (Map<String, Object> sNr : dataNr) {
            sNrRejestracyjnyZBazy = (String) sNr.get("sNrZBazy");
        }
        log.debug("sNrRejestracyjnyZBazy: " + sNrRejestracyjnyZBazy);

        // A zero or negative km amount skips the check, so an unknown number is accepted then.
        // Example: "0" parses to 0.0 and adds no error even with no row; "12,5" with no row adds
        // both messages.
        if (dIloscKmDoRozliczenia > 0 && (sNrRejestracyjnyZBazy.equals("") || sNrRejestracyjnyZBazy.isEmpty())) {
            validationErrors.addGlobalError("Samochód o nr rejestracyjnym " + sNrRejestracyjny + " nie został odnaleziony w bazie.");
            validationErrors.addGlobalError("Proszę podać poprawny nr rejestracyjny w Module rozliczenia delegacji.");
        }
    }   
}
