/*
 * Checks an invoice form in two stages and records any failure as a global error on the shared
 * ValidationErrors. First it compares the header gross amount with the sum of four table column
 * sums. Only if that passes does it compare each last goods-receipt date against the PK date. Each
 * stage returns after its first error, and the whole check is skipped if an earlier validator has
 * already reported errors.
 */
package com.talrarex.util.extension.procesfaktur.validators;

import com.talrarex.util.extension.ClientUtils;
import com.valdador.cuf.math.MathFunctions;
import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

@CustomValidator
public class TaxAcceptanceValidator implements CustomValdadorFormValidator
{
    Logger log = Logger.getLogger(TaxAcceptanceValidator.class);

    @Override
    public void validate(CustomActivityForm activityForm, ValidationErrors errors, CustomParameter... params)
    {
        // Skipping when errors already exist means this validator adds nothing on top of earlier
        // failures.
        if (errors.hasErrors())
        {
            return;
        }

        validateAmounts(activityForm, errors, params);
        
        // The date check runs only when the amounts agree, so at most one error is added per call.
        if (errors.hasErrors())
        {
            return;
        }

        validatePkDate(activityForm, errors, params);
    }

    private void validateAmounts(CustomActivityForm activityForm, ValidationErrors errors, CustomParameter... params)
    {
        // The gross amount is parsed from the form text, while each column sum is produced by
        // ClientUtils.sumValuesFromDTColumn from a data-table column.
        Double grossAmount = Double.valueOf(activityForm.getVariables().get("kwota_brutto"));

        Double attributionNetValueSum = ClientUtils.sumValuesFromDTColumn(activityForm.getVariables().get("wartosc_netto_dekret"));

        Double ordersTableValueFromInvoiceSum = ClientUtils.sumValuesFromDTColumn(activityForm.getVariables().get("wart_z_fakt_tab_zam"));

        Double merchantOrdersTableValueFromInvoiceSum = ClientUtils.sumValuesFromDTColumn(activityForm.getVariables().get("w_net_z_fakt_t_zam_han"));

        Double vatAmountSum = ClientUtils.sumValuesFromDTColumn(activityForm.getVariables().get("kwota_vat_tab_vat"));

        // Net attribution values, order values, merchant order values and VAT amounts are summed.
        // For example, 100.0 + 0.0 + 0.0 + 23.0 gives 123.0, which matches a gross amount of
        // 123.0.
        Double tablesSum = MathFunctions.add(attributionNetValueSum, ordersTableValueFromInvoiceSum);
        tablesSum = MathFunctions.add(tablesSum, merchantOrdersTableValueFromInvoiceSum);
        tablesSum = MathFunctions.add(tablesSum, vatAmountSum);

        // Double.equals needs an exact match, so any difference between the parsed gross amount
        // and the summed value, however small, produces the error.
        if (!grossAmount.equals(tablesSum))
        {
            errors.addGlobalError("<b> Kwota brutto: " + ClientUtils.DF.format(grossAmount) + " </b>"
                    + " z nagłowka faktury <b> nie jest zgodna </b>"
                    + " z <b> sumą kwot rozpisanych w tabelach: " + ClientUtils.DF.format(tablesSum) + " </b>.");
            return;
        }
    }
    
    /**
    * Walidacja dat 'data pk' i 'data ostatniej pz'. 
    * Data ostatniej pz nie może być późniejsza.
    * 
    */
    private void validatePkDate(CustomActivityForm activityForm, ValidationErrors errors, CustomParameter... params)
    {
        String pkDate = activityForm.getVariables().get("data_pk");
        String lastPzDates = activityForm.getVariables().get("data_ostatniej_pz_t_zamowien"); // daty rozdzielone średnikiem

        log.debug("data_pk="+pkDate);
        log.debug("data_ostatniej_pz_t_zamowien="+lastPzDates);
        
        // If either value is blank, no comparison is made and no error is added.
        if (StringUtils.isNotBlank(pkDate) && StringUtils.isNotBlank(lastPzDates))
        {
            String[] lastPzDatesArr = lastPzDates.split(";");
            
            for (String lastPzDate : lastPzDatesArr)
            {                
                // Dates are compared as plain strings, character by character. This orders them by
                // time only when both use the same fixed-width, year-first format. The first later
                // entry adds the error and ends the loop.
                if (lastPzDate.compareTo(pkDate) > 0)
                {
                    errors.addGlobalError("UWAGA! <b>Data ostatniej PZ</b> jest <b>większa</b> od <b>daty PK</b>");
                    return;
                }                    
            }            
        }
    }
}
