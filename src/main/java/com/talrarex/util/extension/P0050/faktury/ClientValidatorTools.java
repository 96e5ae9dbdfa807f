/*
 * Static helpers for form validation driven by CustomParameter arrays. They collect field ids or
 * id-to-value maps from the parameters, report blank fields to a ValidationErrors object, test a
 * field against a list of accepted values, compare two yyyy-MM-dd dates by a named condition, and
 * check whether a process has a comment from a given activity. In several helpers the value null,
 * in any letter case, marks a parameter as not set.
 */
package com.talrarex.util.extension.P0050.faktury;

import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.Comment;
import com.valdador.pwfl.workflow.process.CommentService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ClientValidatorTools {

    static Logger log = Logger.getLogger(ClientValidatorTools.class);

    /**
     * Collects ids from firstRecord onward and stops at the first null parameter or at an id equal
     * to NULL or BRAK in any case. The loop ends at length - 1, so the last element is never read.
     * For ids a, b, BRAK, c, d starting at 0 it returns a and b. firstRecord must not exceed
     * length - 1.
     */
    static public List<String> getFieldsIdsFormParams(CustomParameter[] customParameters, int firstRecord) {
        List<String> fieldsIds = new ArrayList<String>();
        for (int noParametr = firstRecord; noParametr != customParameters.length - 1; noParametr++) {
            if (customParameters[noParametr] == null || customParameters[noParametr].getId().equalsIgnoreCase("NULL")||customParameters[noParametr].getId().equalsIgnoreCase("BRAK")) {
                break;
            } else {
                fieldsIds.add(customParameters[noParametr].getId());
            }
        }
        return fieldsIds;
    }

    /**
     * Adds a required-field error for each key other than idColumCompare whose value is blank
     * after trimming. The error row
     * is lineNo - 1, so lineNo counts from 1. sResultMsg is returned as passed.
     */
    static public List<String> validateRecord(Map<String, String> record, String idColumCompare, int lineNo, List<String> sResultMsg, String sTableId, ValidationErrors validationErrors) {
        for (String id : record.keySet()) {
            // The key named idColumCompare is skipped; with a null idColumCompare every key is
            // checked.
            if (idColumCompare != null && id.equals(idColumCompare)) {

            } else if (record.get(id).trim().isEmpty()) {
                // Underscores in the key become spaces in the message, so key kwota_netto with
                // lineNo 2 is reported at row 1.
                validationErrors.addVariableSetFieldError(sTableId, lineNo - 1, id, "Pozycja " + id.replace("_", " ") + " w lini " + lineNo + " jest wymagana");

            }
        }
        return sResultMsg;
    }

    /**
     * Returns the parameter's value unless it is the text null in any case, in which case
     * sStandard is returned.
     */
    static public String getCustomParameterValueOrStandard(CustomParameter customParameter, String sStandard) {
        if (!customParameter.getValue().equalsIgnoreCase("null")) {
            return customParameter.getValue();
        } else {
            return sStandard;
        }
    }

    /**
     * Adds sError for each field whose trimmed value is blank. Returns a fixed non-empty message
     * if at least one field was blank, otherwise an empty string.
     */
    static public String validateFieldFromForm(Map<String, String> formValues, ValidationErrors validationErrors, String sError) {
        String sResult = "";
        for (String sId : formValues.keySet()) {
            if (formValues.get(sId).trim().isEmpty()) {
                sResult = "Sprawdź formularz";
                validationErrors.addFormFieldError(sId, sError);
            }
        }
        return sResult;
    }

    /**
     * Maps id to value for parameters from iFirstIndex to the end, skipping those whose value is
     * null in any case; a repeated id keeps the later value.
     */
    static public Map<String, String> getFileToCheck(CustomParameter[] customParameter, int iFirstIndex) {

        Map<String, String> result = new HashMap<String, String>();
        for (int i = iFirstIndex; i < customParameter.length; i++) {
            if (!customParameter[i].getValue().equalsIgnoreCase("null")) {
                result.put(customParameter[i].getId(), customParameter[i].getValue());
            }
        }
        return result;
    }

    /**
     * With isEqual TAK, in any case, the check passes when the field's value is among the expected
     * values; with any other flag it passes when the value is not among them. Expected A@ B and
     * field value B match after trimming, so TAK gives true.
     */
    public static boolean checkCondition(CustomParameter field, CustomParameter expectValue, CustomParameter isEqual) {
        String sIsEquals = isEqual.getValue();
        boolean bIsEquals = sIsEquals.equalsIgnoreCase("TAK");
        if ((bIsEquals && consistValue(field, expectValue)) || (!bIsEquals && !consistValue(field, expectValue))) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean consistValue(CustomParameter fieldId, CustomParameter expectValue) {
        String sExpectValues = expectValue.getValue();
        // An empty expected list matches nothing, so a non-TAK condition then always passes.
        if (sExpectValues.isEmpty()) {
            return false;
        }
        String[] aExpectValues = sExpectValues.split("@");
        String sValue = fieldId.getValue();
        sValue = sValue.trim();
        for (String sExpectValue : aExpectValues) {
            if (sExpectValue.trim().equals(sValue)) {
                return true;
            }
        }
        return false;
    }

    /**
     * wieksza and wiekszaRowna pass when the first date is later; rowna, wiekszaRowna and
     * mniejszaRowna pass when the dates are equal; mniejsza and mniejszaRowna pass when the first
     * date is earlier. Any other condition gives false.
     */
    public static boolean compareDateInForm(CustomParameter firstParameter, CustomParameter secondParameter, CustomParameter condition, String sComment) {
        //condition moze przyjmowac wartosci: wieksza, wiekszaRowna, rowna, mniejsza, mniejszaRowna
        String sCondition = condition.getValue().trim();
        String sFirstParameter = firstParameter.getValue();
        String sSecondParameter = secondParameter.getValue();
        try {
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            Date dFirstDate = df.parse(sFirstParameter);
            Date dSecondDate = df.parse(sSecondParameter);
            int dateCompareResult = dFirstDate.compareTo(dSecondDate);
            boolean result = false;
            if (dateCompareResult == 1 && (sCondition.equals("wieksza") || sCondition.equals("wiekszaRowna"))) {
                result = true;
            } else if (dateCompareResult == 0 && (sCondition.equals("rowna") || sCondition.equals("wiekszaRowna") || sCondition.equals("mniejszaRowna"))) {
                result = true;
            } else if (dateCompareResult == -1 && (sCondition.equals("mniejsza") || sCondition.equals("mniejszaRowna"))) {
                result = true;
            }
            return result;
        } catch (Exception ex) {
            log.error("Wystąpił błąd walidacji: ");
            log.error(ex.getMessage());
            // A parse failure, like any other exception, is logged and treated as passing.
            return true;
        }
    }

    /**
     * True when any comment of the process has an activity id equal to sActivityId, ignoring case;
     * the loop stops at the first match.
     */
    public static boolean checkCommentInCurrentTask(String sProcessId, String sActivityId) {
        boolean bResult = false;
        CommentService commentService = ServiceFactory.getCommentService();
        List<Comment> alComments = commentService.getCommentsForProcess(sProcessId);
        for (Comment comment : alComments) {
            if (comment.getActivityId().compareToIgnoreCase(sActivityId) == 0) {
                bResult = true;
                break;
            }
        }
        return bResult;
    }

}
