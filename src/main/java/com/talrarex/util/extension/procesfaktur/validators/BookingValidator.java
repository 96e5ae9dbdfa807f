/*
 * Checks the booking table of an invoice form and does nothing if an earlier validator has already
 * recorded errors. It first compares the header gross amount with the sum of the booking net
 * values plus the VAT table amounts. Then, for every row whose line type is "NPZ", it requires
 * four fixed columns and every code column that the row's JSON characteristic marks "W". Columns
 * are semicolon-separated form variables split into arrays indexed by row, and the length of the
 * line type array sets how many rows are checked. The code-element pass stops at the first
 * structural problem (bad JSON, a blank or empty characteristic, an unloaded code column) with one
 * global error.
 */
package com.talrarex.util.extension.procesfaktur.validators;

import com.talrarex.util.extension.ClientUtils;
import com.talrarex.util.extension.ClientUtils.Column;
import com.valdador.cuf.math.MathFunctions;
import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

@CustomValidator
public class BookingValidator implements CustomValdadorFormValidator {
  
  Logger log = Logger.getLogger(BookingValidator.class);
  
  /**
   * These columns are required on every NPZ row, and each one's display name is inserted into its
   * error message. The static block below fills the list once.
   */
  public static final List<Column> COLUMN_TO_VALIDATE = new ArrayList<>();
  
  /**
   * These code columns are loaded for the characteristic check. A code column becomes required
   * only when a row's characteristic marks it "W".
   */
  public static final String[] CODE_COLUMNS = {"kod_a", "kod_b", "kod_c", "kod_d", "kod_e", "kod_f", "kod_g", "kod_h", "kod_i", "kod_j"};
  
  static {
    COLUMN_TO_VALIDATE.add(new Column("wartosc_netto_dekret", "Wartość netto (dekret)"));
    COLUMN_TO_VALIDATE.add(new Column("procent_wartosci_dekret", "Procent wartości dekretu"));
    COLUMN_TO_VALIDATE.add(new Column("kod_a", "Kod A"));
    COLUMN_TO_VALIDATE.add(new Column("opis", "Opis"));
  }
  
  @Override
  public void validate(CustomActivityForm activityForm, ValidationErrors errors, CustomParameter... parameters) {    
    
    // Skips every check if any earlier validation has already produced errors.
    if(errors.hasErrors())
      return;
    
    // An amount mismatch does not stop validate, so the characteristic check below still runs and
    // can add more errors.
    validateAmounts(activityForm, errors, parameters);
    
    validateWithColumnCharacteristics(activityForm, errors, parameters);
    
  } // validate()
  
  
  
  
  /**
   * Checking to see if the column has a character "W" in the characteristic object.
   */
  private void validateWithColumnCharacteristics(CustomActivityForm activityForm, ValidationErrors errors, CustomParameter... parameters) {
    Map<String, String[]> columns = new HashMap<String, String[]>(); // complete columns
        
    Map<String, String[]> codeColumns = new HashMap<String, String[]>(); // columns of the code elements

    for(Column column : COLUMN_TO_VALIDATE) {
      String columnString = activityForm.getVariables().get(column.getId());
      // A missing variable is only logged. The map then has no entry, and the NPZ loop treats that
      // column as blank on every NPZ row.
      if(columnString != null) {
        columns.put(column.getId(), columnString.split(";", -1));
      }
      else {
        log.error("Problem z pobraniem kolumny: " + column.getId());
      }
    }
 
    for(String codeColumn : CODE_COLUMNS) {
     String codeColumnString = activityForm.getVariables().get(codeColumn);
      if(codeColumnString != null) {
        // A missing code column is only logged here. It matters only if a characteristic later
        // marks it "W", and that case ends the check with a global error.
        codeColumns.put(codeColumn, codeColumnString.split(";", -1));
      }
      else {
        log.error("Problem z pobraniem kolumny: " + codeColumn);
      }
    }
    
    String lineType = activityForm.getVariables().get("typ_linii");
    // typ_linii must be present because split is called on it directly. Its cell count drives both
    // row loops, so the other columns are expected to have at least that many cells.
    String[] lineTypaArr = lineType.split(";", -1);

    int length = lineTypaArr.length;
    log.debug("length = " + length);
 
    String message = "Kolumnę: <b> <column_name> </b> w tabeli: <b> Dekret </b> należy uzupełnić w każdym wierszu typu NPZ.";
    
    log.debug("Sprawdzenie kolumn.");
    // complete column elements
    for(int i = 0; i < length; i++) {
      // check whether the line is of type NPZ
      if(lineTypaArr[i].equalsIgnoreCase("NPZ")) {
        log.debug("Linia typu NPZ.");
        for(Column column : COLUMN_TO_VALIDATE) {
          log.debug("Sprawdzenie kolumny: " + column.getId());
          if(columns.get(column.getId()) == null || StringUtils.isBlank(columns.get(column.getId())[i])) {
            // Errors go to table id 1 with the row's 0-based index. Each NPZ row gets one error
            // for each blank required column.
            errors.addVariableSetFieldError(1, i, column.getId(), message.replace("<column_name>", column.getName()));
          }
        }
      }
    }
    
    String columnCharacteristics = activityForm.getVariables().get("charakterystyka_kolumn");
    // Split the same way, so index i matches the line type row. charakterystyka_kolumn must be
    // present.
    String[] columnCharacteristicsArr = columnCharacteristics.split(";", -1);
    
    String messageForCodeColumns = "Dla kodu A: <b><code_a></b> należy uzupełnić kolumnę <b><required_code_element></b>.";
    
    log.debug("Sprawdzenie elementów kodu.");
    // check each code element
    for(int i = 0; i < length; i++) {
      // check whether the line is of type NPZ
      if(lineTypaArr[i].equalsIgnoreCase("NPZ")) {
        log.debug("Linia typu NPZ.");
        // check the characteristics of the columns for individual lines
        if(StringUtils.isNotBlank(columnCharacteristicsArr[i])) {
          try {
            log.debug("Stworzenie obiektu JSON.");
            JSONObject columnCharacteristicsJson = new JSONObject(columnCharacteristicsArr[i]);
            if(columnCharacteristicsJson != null) {
              log.debug("Stworzenie obiektu JSON powiodło się.");
              
              log.debug("Pobranie własności obiektu JSON.");
              // getNames returns null for an object with no keys, such as "{}". That case is
              // reported as a problem and ends the check.
              String[] jsonProperties = JSONObject.getNames(columnCharacteristicsJson);
              if(jsonProperties == null) {
                errors.addGlobalError("Wystąpił problem podczas walidacji elementów kodu.");
                log.error("Problem z pobraniem obiektu JSON, i = " + i);
                return;
              }
              else {
                log.debug("Pobranie własności powiodło się.");
              }

              // The required columns come from the JSON keys themselves rather than from
              // CODE_COLUMNS. Any key marked "W" is looked up as a code column, and a key that was
              // not loaded ends validation.
              for(String jsonProperty : jsonProperties) {
                log.debug("jsonProperty = " + jsonProperty);
                // Only the value "W", compared ignoring case, makes the column required; any other
                // value is ignored.
                if(columnCharacteristicsJson.getString(jsonProperty).equalsIgnoreCase("W")) {
                  if(codeColumns.get(jsonProperty) == null) {
                    errors.addGlobalError("Wystąpił problem podczas walidacji elementów kodu.");
                    log.error("Brak kolumny kodu: " + jsonProperty + ", i = " + i);
                    return;
                  }
                  if(StringUtils.isBlank(codeColumns.get(jsonProperty)[i])) {
                    // The message shows the row's kod_a value and the key with underscores turned
                    // into spaces and upper case. For example, kod_c is shown as "KOD C".
                    errors.addVariableSetFieldError(1, i, jsonProperty, messageForCodeColumns.replace("<code_a>", codeColumns.get("kod_a")[i])
                                                                                 .replace("<required_code_element>", jsonProperty.replace("_", " ").toUpperCase()));
                  }
                }
              } // for jsonProperties
            } // if columnCharacteristicsJson
          } catch(JSONException e) {
            // Bad JSON in one row is logged and reported like a missing characteristic.
            errors.addGlobalError("Wystąpił problem podczas walidacji elementów kodu.");
            log.error(e.getMessage(), e);
            return;
          }
        } // if isNotBlank(columnCharacteristicsArr[i]
        else {
          // A blank characteristic on an NPZ row produces one global error. The return stops the
          // check, so later rows are not examined.
          errors.addGlobalError("Wystąpił problem podczas walidacji elementów kodu.");
          log.error("Charakterystyka kolumn w wierszu: " + i + " jest pusta.");
          return;
        }
      } // if lineType
    } // for i
    
  } // validateWithColumnCharacteristics
  
  
  /**
   * Validation of the gross amount against the sum of the net and vat amounts.
   */
  private void validateAmounts(CustomActivityForm activityForm, ValidationErrors errors, CustomParameter... parameters) {
    
    // validation: attribution table NPZ - gross amount
    Double grossAmount = Double.valueOf(activityForm.getVariables().get("kwota_brutto"));
    
    // Each table column's semicolon-separated string is summed by
    // ClientUtils.sumValuesFromDTColumn. Double.valueOf on the line above throws if kwota_brutto
    // is missing or not numeric.
    Double attributionNetValueSum = ClientUtils.sumValuesFromDTColumn(activityForm.getVariables().get("wartosc_netto_dekret"));
    
    Double vatAmountSum = ClientUtils.sumValuesFromDTColumn(activityForm.getVariables().get("kwota_vat_tab_vat"));
    
    Double tablesSum = MathFunctions.add(attributionNetValueSum, vatAmountSum);
    
    // Double.equals compares exact values. Gross 123.0 with a net sum of 100.0 and a VAT sum of
    // 23.0 passes only if MathFunctions.add returns exactly 123.0.
    if(!grossAmount.equals(tablesSum)) {
      errors.addGlobalError("<b> Kwota brutto: " + ClientUtils.DF.format(grossAmount) + " </b> z nagłowka faktury <b> nie jest zgodna </b> z "
                          + "<b> sumą kwot rozpisanych w tabelach: " + ClientUtils.DF.format(tablesSum) +  " </b>.");
      return;
    }
  } // validateAmounts()
 
} // class BookingValidator
