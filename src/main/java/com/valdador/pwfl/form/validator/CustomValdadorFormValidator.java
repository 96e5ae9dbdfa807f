package com.valdador.pwfl.form.validator;

import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;

/**
 * A form validator, named by its class in the activity's declaration: it checks the submitted form
 * and adds what is wrong to the errors; a form whose errors stay empty passes.
 */
public interface CustomValdadorFormValidator {

	void validate(CustomActivityForm customActivityForm, ValidationErrors validationErrors, CustomParameter... customParameters);
}
