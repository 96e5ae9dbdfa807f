/*
 * Marks a list of form fields as required. The single parameter holds variable ids wrapped in one
 * leading and one trailing character and separated by "#". Each id whose value is blank gets a
 * "required field" error, and ids listed in NUMERIC_VARIABLES also fail when their value parses to
 * zero.
 */
package com.talrarex.util.extension.procesfaktur.validators;

import com.valdador.pwfl.form.stereotype.CustomValidator;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.form.validator.CustomValdadorFormValidator;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@CustomValidator(parameters = {"variableIds"})
public class FormVariablesValidator implements CustomValdadorFormValidator {

  // These are the variables for which a value of zero counts as not filled in.
  public static final List<String> NUMERIC_VARIABLES = new ArrayList<>();
  
  static {
    NUMERIC_VARIABLES.add("kwota_brutto");
    NUMERIC_VARIABLES.add("kwota_podatku_vat");
    NUMERIC_VARIABLES.add("kurs_cit");
    NUMERIC_VARIABLES.add("kurs_vat");
  }
  
  /**
   * Checking if the values in the variables are completed
   */
  @Override
  public void validate(CustomActivityForm activityForm, ValidationErrors errors, CustomParameter... parameters) {
    
    String variableIds = parameters[0].getId();

    if(!StringUtils.isBlank(variableIds)) {
      
      // Drops the first and last character, whatever they are. For example,
      // "{kwota_brutto#kurs_vat}" becomes "kwota_brutto#kurs_vat".
      variableIds = variableIds.substring(1, variableIds.length() - 1);
      
      String[] variableIdsArr = variableIds.split("#");
      
      for(String variableId : variableIdsArr) {
        String variableValue = activityForm.getVariables().get(variableId);
        
        if(StringUtils.isBlank(variableValue)) {
          errors.addFormFieldError(variableId, "Pole wymagane.");
        }
        else if(NUMERIC_VARIABLES.contains(variableId)) {
          // Double.valueOf throws NumberFormatException on non-numeric text. "0.00" parses to zero
          // and fails like a blank value.
          Double variableVal = Double.valueOf(variableValue);
          if(variableVal.doubleValue() == 0) {
            errors.addFormFieldError(variableId, "Pole wymagane.");
          }
        }
      }
    }
  }
  
}
