/*
 * Validates a form table described by the validator parameters, first through the shared
 * variable-set check in ClientUtils and then, only on the activity whose definition id is
 * "ksiegowanie", by requiring the code cells that a per-row JSON characteristic marks with "W".
 * Each table column arrives as a form variable holding one semicolon-separated string, so element
 * i of every split column is row i. The characteristic variable uses the same layout, with one
 * JSON object per row. Any JSONException raised during the characteristic check becomes a single
 * global error instead of propagating.
 */
package com.talrarex.util.extension.procesfaktur.validators;

import com.talrarex.util.extension.ClientUtils;
import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.jfree.util.Log;
import org.json.JSONException;
import org.json.JSONObject;

@CustomValidator(parameters = {"tableId", "tableName", "notEmpty", "columns"})
public class AttributionTableColumnsValidator implements CustomValdadorFormValidator {

  Logger log = Logger.getLogger(AttributionTableColumnsValidator.class);
  
  // These are the nine code columns checked against the characteristic. "kod_a" is not among them,
  // so this validator never requires it.
  private static final String[] CODE_COLUMNS = {"kod_b", "kod_c", "kod_d", "kod_e", "kod_f", "kod_g", "kod_h", "kod_i", "kod_j"};
  
  @Override
  public void validate(CustomActivityForm activityForm, ValidationErrors errors, CustomParameter... parameters) {
    // Errors from this shared check do not stop the characteristic check below, so one row can get
    // messages from both.
    ClientUtils.validateVariableSet(activityForm, errors, parameters);
    
    // walidacja z charakterystyką widoczności kolumn
    try {
      validateWithColumnCharacteristics(activityForm, errors, parameters);
    } catch (JSONException e) {
      errors.addGlobalError("Wystąpił błąd w trakcie walidacji formularza.");
      Log.error(e.getMessage(), e);
    }
  }
  
  /**
   * Checking to see if the column has a character "W" in the characteristic object.
   */
  private void validateWithColumnCharacteristics(CustomActivityForm activityForm, ValidationErrors errors, CustomParameter... parameters) throws JSONException {
    
    // The first parameter's id is parsed as the table id that field errors are attached to. A
    // non-numeric id throws NumberFormatException, which the catch in validate does not handle.
    int tableId = Integer.valueOf(parameters[0].getId());
    
    if(activityForm.getActivityDefId().equalsIgnoreCase("ksiegowanie")) {
      Log.debug("Walidacja z charakterystyką kolumn.");
      String columnCharacteristics = activityForm.getVariables().get("charakterystyka_kolumn");
      if(!StringUtils.isBlank(columnCharacteristics)) {
        Map<String, String[]> codeColumnsValues = new HashMap<>(); // kolumny kodu
        for(String codeColumn : CODE_COLUMNS) {
          // Split with limit -1 keeps trailing empty strings, so "a;;" gives three cells and blank
          // last rows still have an index. Every code column variable must be present, because
          // split is called directly on its value.
          codeColumnsValues.put(codeColumn, activityForm.getVariables().get(codeColumn).split(";", -1));
        }
        
        // This uses the same -1 split, so characteristic index i lines up with row i of the code
        // column arrays.
        String[] columnCharacteristicsArr = columnCharacteristics.split(";", -1);
        
        for(int i = 0; i < columnCharacteristicsArr.length; i++) {
          String columnCharacteristicsVal = columnCharacteristicsArr[i];
          
          // A row with a blank characteristic requires nothing.
          if(!StringUtils.isBlank(columnCharacteristicsVal)) {
            
            JSONObject columnCharacteristicsJson = new JSONObject(columnCharacteristicsVal);
            
            for(String codeColumn : CODE_COLUMNS) {
              
              // getString throws JSONException when a row's object lacks any of the nine keys,
              // which ends the whole check through the catch in validate. Example: with
              // {"kod_b":"W",...} and kod_b "x;;y", index 1 is blank and gets an error.
              if(columnCharacteristicsJson.getString(codeColumn).equalsIgnoreCase("W")
                && StringUtils.isBlank(codeColumnsValues.get(codeColumn)[i])) {
                
                // The field error uses the 0-based index i, while the message shows i + 1. Index 1
                // is therefore reported as row 2.
                errors.addVariableSetFieldError(tableId, i, codeColumn,
                "Kolumnę: <b> " + ClientUtils.getVarNameById("kopex", "proces_faktur", codeColumn) + " </b>"
                + " w tabeli: <b> Dekret </b> należy uzpełnić w wierszu nr:  <b> " + (i + 1) + " </b>.");
              } // if
            } // for codeColumns
          } // if
        } // for columnCharacteristicsArr
      } // if
    } // if activityDefId
  } // validateWithColumnCharacteristics()
}
