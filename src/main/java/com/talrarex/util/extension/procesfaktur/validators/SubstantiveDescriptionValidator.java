/*
 * Runs a chain of invoice description checks that read form variables and stops after the first
 * step that leaves errors, including errors recorded before this validator runs. The order is: the
 * MPK-owner action allowed only for company 01, contract number rules, a reason for differing
 * payment dates, net amount reconciliation against three tables, code B/F/I completeness for
 * companies 02 and 03, employee numbers for payment way V or G, and action ids for "28-" projects
 * in company 28. Table columns are semicolon-separated variables split with limit -1, so cell i of
 * each column is row i. Because hasErrors is checked between steps, the user sees only the first
 * failing group's messages.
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
public class SubstantiveDescriptionValidator implements CustomValdadorFormValidator {
  
  Logger log = Logger.getLogger(SubstantiveDescriptionValidator.class);
  
  @Override
  public void validate(CustomActivityForm activityForm, ValidationErrors errors, CustomParameter... parameters) {
    
    // Skips every check if any earlier validation has already produced errors.
    if(errors.hasErrors()) // zmienne z formularza
      return;
    
    // akcja przekazania do akceptacji właścicieli MPK tylko dla spółki 01
    validateActionButton(activityForm, errors);
    
    if(errors.hasErrors())
      return;
    
    validateContractNumber(activityForm, errors, parameters);
    
    if(errors.hasErrors()) // tabela płatności
      return;

    validatePaymentDatesDifferenceReason(activityForm, errors, parameters);
    
    if(errors.hasErrors()) // tabela zamwień, tabela zamówień handlowych
      return;
    
    validateAmounts(activityForm, errors, parameters);
    
    if(errors.hasErrors()) // zmienne z formularza
      return;
    
    String companySymbol = activityForm.getVariables().get("symbol_spolki");

    // The code B/F/I check applies only to companies 02 and 03. symbol_spolki must be present.
    if(companySymbol.equalsIgnoreCase("02") || companySymbol.equalsIgnoreCase("03")) {
      validateCodeBCodeFCodeI(activityForm, errors);
    }
    
    if(errors.hasErrors()) // tabela płatności
      return;
    
    validateEmployeeNumber(activityForm, errors);
    
    if(errors.hasErrors()) { // tabela dekretu
      return;
    }
    
    validateActionId(activityForm, errors);
    
  } // validate()
  
  
  /**
   * Blocks the action <przekaz_do_akceptacji_wlascicieli_mpk> for companies other than 01.
   */
  private void validateActionButton(CustomActivityForm activityForm, ValidationErrors errors) {
    
    String companySymbol = activityForm.getVariables().get("symbol_spolki");
    String actionName = activityForm.getActionName();
    
    // The company symbol and the action name must both be present, because equalsIgnoreCase is
    // called on them.
    if(!companySymbol.equalsIgnoreCase("01") && actionName.equalsIgnoreCase("przekaz_do_akceptacji_wlascicieli_mpk")) {
      errors.addGlobalError("Akcja dostępna tylko dla spółki 01.");
    }
  }
  
  /**
   * Checking if the procurement contract number has been completed.
   */
  private void validateContractNumber(CustomActivityForm activityForm, ValidationErrors errors, CustomParameter... parameters) {
    
    String companySymbol = activityForm.getVariables().get("symbol_spolki");
    String contractNumber = activityForm.getVariables().get("nr_umowy");
    
    // companies 03 and 28: contract number required when the invoice needs verification with the contract
    if(companySymbol.equalsIgnoreCase("03") || companySymbol.equalsIgnoreCase("28")) {
      // For these companies the verification answer itself is required. Only "Tak" then makes the
      // contract number required.
      String invoiceNeedsVerificationWithContract = activityForm.getVariables().get("faktura_wymaga_weryfika");
      if(StringUtils.isBlank(invoiceNeedsVerificationWithContract)) {
        errors.addFormFieldError("faktura_wymaga_weryfika", "Pole wymagane.");
      }
      else if(invoiceNeedsVerificationWithContract.equalsIgnoreCase("Tak") && StringUtils.isBlank(contractNumber)) {
        errors.addFormFieldError("nr_umowy", "Pole wymagane.");
      }
    }
    // companies other than 03 and 28
    else {
      String invoiceConnectedWithContract = activityForm.getVariables().get("fakt_powiaz_z_umow");
      // For other companies a blank answer is allowed and requires nothing. Only "Tak" requires a
      // contract number.
      if(StringUtils.isNotBlank(invoiceConnectedWithContract)) {
        if(invoiceConnectedWithContract.equalsIgnoreCase("Tak") && StringUtils.isBlank(contractNumber)) {
          errors.addFormFieldError("nr_umowy", "Pole wymagane.");
        }
      }
    }
  }
  
  /**
   * Checking if the information exists in the payment date tables difference between payment date <b> and </b> planned payment date,
   * and if this difference is additionally justified by the value in the field Payment dates difference basis.
   */
  private void validatePaymentDatesDifferenceReason(CustomActivityForm activityForm, ValidationErrors errors, CustomParameter... parameters) {
    String paymentDate = activityForm.getVariables().get("termin_platnosci_z_fakt");
    String plannedPaymentDate = activityForm.getVariables().get("planowany_termin_platno");
    String reasonOfDifference = activityForm.getVariables().get("podstawa_rozbieznosci_m");
    
    // If either date column is missing, the check is skipped with only a log entry and no error.
    if(paymentDate != null && plannedPaymentDate != null) {
      String[] paymentDateArr = paymentDate.split(";", -1);
      String[] plannedPaymentDateArr = plannedPaymentDate.split(";", -1);
      
      for(int i = 0; i < paymentDateArr.length; i++) {
        // Dates are compared row by row as text, ignoring case.
        if(!paymentDateArr[i].equalsIgnoreCase(plannedPaymentDateArr[i])) { // difference between payment dates
          if(StringUtils.isBlank(reasonOfDifference)) {
            // One global error is added for each differing row while the reason is blank. Three
            // differing rows give three identical messages.
            errors.addGlobalError("W tabeli: <b> "
                                + "Tabela płatności </b> występuje różnica między terminami płatności. "
                                + " Uzupełnij pole: <b> Podstawa rozbieżności między Terminem płatności a Planowanym terminem płatności </b>.");
          }
        }
      }
    }
    else {
      log.error("Problem z pobraniem zmiennych.");
    }
    
  } // validatePaymentDatesDifferenceReason
  
 
  /**
   * Validation of the net amount against the sum of the table amounts.
   */
  private void validateAmounts(CustomActivityForm activityForm, ValidationErrors errors, CustomParameter... parameters) {
    
    // validation: net amount - attribution table + orders table + merchant orders table
    Double netAmount = Double.valueOf(activityForm.getVariables().get("kwota_netto"));
    
    Double attributionNetValueSum = ClientUtils.sumValuesFromDTColumn(activityForm.getVariables().get("wartosc_netto_dekret"));
    
    Double ordersTableValueFromInvoiceSum = ClientUtils.sumValuesFromDTColumn(activityForm.getVariables().get("wart_z_fakt_tab_zam"));
    
    Double merchantOrdersTableValueFromInvoiceSum = ClientUtils.sumValuesFromDTColumn(activityForm.getVariables().get("w_net_z_fakt_t_zam_han"));

    // The three table sums are combined by two MathFunctions.add calls. Example: net 1000.0 with
    // table sums 600.0, 300.0 and 100.0 passes.
    Double tablesSum = MathFunctions.add(attributionNetValueSum, ordersTableValueFromInvoiceSum);
    
    tablesSum = MathFunctions.add(tablesSum, merchantOrdersTableValueFromInvoiceSum);

    // Exact Double equality: any difference left in the sum by add fails the check. kwota_netto
    // must be numeric for Double.valueOf above.
    if(!netAmount.equals(tablesSum)) {
      errors.addGlobalError("<b> Kwota netto: " + ClientUtils.DF.format(netAmount) + " </b> z nagłowka faktury <b> nie jest zgodna </b> z "
                          + "<b> sumą kwot rozpisanych w tabelach: " + ClientUtils.DF.format(tablesSum) +  " </b>.");
    }
    
  } // validateAmounts()
  
  
  /**
   * Checking the completion of the element codes code B, code F, code I.
   */
  private void validateCodeBCodeFCodeI(CustomActivityForm activityForm, ValidationErrors errors) {
    log.debug("Sprawdzanie wypełnienia kolumn Kod B, Kod F, Kod I.");
    
    String emptyValueMessage = "Kontrakt<kontrakt>jest niepoprawny. Uzupełnij dane kontraktu w systemie IFS (zakładka \"Dane kontraktu\").";
    
    String exampleColumn = activityForm.getVariables().get("etap_dodania_wiersza");
    
    String codeB = activityForm.getVariables().get("kod_b");
    String codeF = activityForm.getVariables().get("kod_f");
    String codeI = activityForm.getVariables().get("kod_i");
    
    
    String[] exampleColumnArr = exampleColumn == null ? new String[0] : exampleColumn.split(";", -1);
    // kod_b, kod_f and kod_i must be present, because split is called on them unconditionally.
    String[] codeBArr = codeB.split(";", -1);
    String[] codeFArr = codeF.split(";", -1);
    String[] codeIArr = codeI.split(";", -1);
    
    
    if(StringUtils.isNotBlank(exampleColumn)) {
      for(int i = 0; i < exampleColumnArr.length; i++) {
        
        // A blank F cell is reported with a space in place of the contract. The break limits this
        // method to at most one error.
        if(StringUtils.isBlank(codeFArr[i])) {
          emptyValueMessage = emptyValueMessage.replace("<kontrakt>", " ");
          errors.addGlobalError(emptyValueMessage);
          break;
        }
        if(StringUtils.isBlank(codeBArr[i]) || StringUtils.isBlank(codeIArr[i])) {
          // Example: a row with kod_f "P-1" and a blank kod_i produces a message with "P-1"
          // inserted directly, with no surrounding spaces.
          emptyValueMessage = emptyValueMessage.replace("<kontrakt>", codeFArr[i]);
          errors.addGlobalError(emptyValueMessage);
          break;
        }

      } // for
    } // if
  } // validateCodeBCodeFCodeI()
  
  /**
   * Checking the Employee number column.
   */
  private void validateEmployeeNumber(CustomActivityForm activityForm, ValidationErrors errors) {
    log.debug("Sprawdzanie wypełnienia kolumny Nr pracownika.");
    
    String emptyValueMessage = "Dla sposobu płatności <b> V </b> < lub <b> G </b> > wymagane jest uzupełnienie Nr pracownika w każdym wierszu.";
    
    String paymentWay = activityForm.getVariables().get("sposob_platnosci");
    String employeeNumber = activityForm.getVariables().get("nr_pracownika");
    
    // The split runs before the payment way test, so nr_pracownika must be present even when the
    // payment way is not V or G.
    String[] employeeNumberArr = employeeNumber.split(";", -1);
    
    if(paymentWay.equalsIgnoreCase("V") || paymentWay.equalsIgnoreCase("G")) {
      for(int i = 0; i < employeeNumberArr.length; i++) {
        if(StringUtils.isBlank(employeeNumberArr[i])) {
          // Errors are attached to table id 0, one for each blank row.
          errors.addVariableSetFieldError(0, i, "nr_pracownika", emptyValueMessage);
        }
      }
    } // if paymentWay
  } // validateEmployeeNumber()
  
  /**
   * Checking action id when project id starts with "28-"
   */
  private void validateActionId(CustomActivityForm activityForm, ValidationErrors errors) {
    log.debug("Walidacja id działania dla spółki 28 (Projekt - Kod F = 28).");
    
    String message = "Kolumna <b>Id działania</b> musi być wypełniona dla projektów <b>\"28-*\"</b>.";
    
    String companySymbol = activityForm.getVariables().get("symbol_spolki");
    
    // Only company 28 is checked, and kod_f and id_dzialania must then be present.
    if(companySymbol.equalsIgnoreCase("28")) {
      String codeF = activityForm.getVariables().get("kod_f");
      String actionId = activityForm.getVariables().get("id_dzialania");
      
      String[] codeFArr = codeF.split(";", -1);
      String[] actionIdArr = actionId.split(";", -1);
      
      for(int i = 0; i < codeFArr.length; i++) {
        // The prefix test is case-sensitive. "28-100" requires id_dzialania in that row, while
        // "28100" does not.
        if(codeFArr[i].startsWith("28-")) {
          if(StringUtils.isBlank(actionIdArr[i])) {
            // Errors are attached to table id 1 with the row's 0-based index.
            errors.addVariableSetFieldError(1, i, "id_dzialania", message);
          }
        }
      }
    }
  }
  
} // class SubstantiveDescriptionValidator
