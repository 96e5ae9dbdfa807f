package com.valdador.util.extension.P9001.validators;

import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.util.extension.P9001.tools.Tools;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

/**
 * Date checks of the form validators: dates are compared as the form writes them; an empty or
 * missing date compares as equal, and one that does not parse gets a field error and compares as
 * equal too.
 */
public class ValidatorTools {

	/**
	 * Negative, zero or positive as the first field's date is before, the same as or after the
	 * second's.
	 */
	public static int compareDateInForm(String sFirstFieldId, String sSecondFieldId, CustomActivityForm customActivityForm,
			ValidationErrors validationErrors) {
		Date first = date(sFirstFieldId, customActivityForm, validationErrors);
		Date second = date(sSecondFieldId, customActivityForm, validationErrors);
		return first == null || second == null ? 0 : first.compareTo(second);
	}

	/**
	 * Negative, zero or positive as the field's date is before, on or after today.
	 */
	public static int compareDateWithCurrentDate(String sFieldId, CustomActivityForm customActivityForm, ValidationErrors validationErrors) {
		Date date = date(sFieldId, customActivityForm, validationErrors);
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		return date == null ? 0 : date.compareTo(today.getTime());
	}

	private static Date date(String sFieldId, CustomActivityForm customActivityForm, ValidationErrors validationErrors) {
		String sValue = customActivityForm.getVariables().get(sFieldId);
		if (sValue == null || sValue.trim().isEmpty()) {
			return null;
		}
		try {
			return Tools.convertDateFromStringToDate(sValue.trim());
		} catch (ParseException e) {
			validationErrors.addFormFieldError(sFieldId, "Niepoprawny format daty");
			return null;
		}
	}
}
