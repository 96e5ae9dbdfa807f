/*
 * Applies the shared ClientUtils table check with this validator's parameters only when the
 * invoice kind is "Kooperacja" and the company symbol is "05", both compared ignoring case. In
 * every other case the table is not validated at all.
 */
package com.talrarex.util.extension.procesfaktur.validators;

import com.talrarex.util.extension.ClientUtils;
import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;

@CustomValidator(parameters = {"tableId", "tableName", "notEmpty", "columns"})
public class MerchantOrdersTableColumnsValidator implements CustomValdadorFormValidator {

  @Override
  public void validate(CustomActivityForm activityForm, ValidationErrors errors, CustomParameter... parameters) {
    
    String invoiceKind = activityForm.getVariables().get("rodzaj_faktury");
    String companySymbol = activityForm.getVariables().get("symbol_spolki");
    
    // Both variables must be present, because equalsIgnoreCase is called on their values.
    if(invoiceKind.equalsIgnoreCase("Kooperacja") && companySymbol.equalsIgnoreCase("05")) {
      ClientUtils.validateVariableSet(activityForm, errors, parameters);
    }
  }
}
