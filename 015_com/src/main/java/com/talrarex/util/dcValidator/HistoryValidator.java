/*
 * Decides whether a data chooser's value holds by walking back through the activities that ran
 * before the chooser's own activity, inside one Shark transaction. Each earlier non-route
 * activity's context is turned into a row keyed like the chooser's mappings and checked against
 * the chooser's criteria and validateRow. The first valid activity whose form was accepted with
 * the chooser under check ends the walk with true after caching its row. An invalid row, a missing
 * context, an exception or the end of the chain gives false.
 */
package com.talrarex.util.dcValidator;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.talrarex.database.workflow.activities.ActivityStatus;
import com.talrarex.database.workflow.activities.ActivityStatusManagerExtended;
import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.transaction.support.SharkTransactionCallback;
import com.valdador.pwfl.transaction.support.SharkTransactionTemplate;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.TransactionStatus;

public class HistoryValidator extends AbstractDCValidator {

    private static Logger logger = LoggerFactory.getLogger(HistoryValidator.class);

    public HistoryValidator(DataChooserToValidate dctv) {
        super("HistoryValidator", dctv);
    }

    @Override
    protected boolean doValidate() throws Exception {
        // Exceptions thrown while walking the history, including a NumberFormatException from a
        // non-numeric row number, are logged with the chooser name and reported as false rather
        // than thrown.
        SharkTransactionTemplate transaction = new SharkTransactionTemplate();
        return (boolean) transaction.execute(new SharkTransactionCallback<Boolean>() {
            @Override
            public Boolean doInSharkTransaction(SharkTransaction transaction, TransactionStatus status) {
                try {
                    return doValidate(transaction);
                } catch (Exception e) {
                    logger.error("HistoryValidator could not validate datachooser [{}] due to exception: {}", dataChooser.name, e.getMessage(), e);
                    return false;
                }
            }
        });
    }

    private boolean doValidate(SharkTransaction transaction) throws Exception {
        // Both ids are needed to locate the chooser's own activity; without either there is no
        // history to consult.
        if (StringUtils.isBlank(dataChooser.getProcessId())
                || StringUtils.isBlank(dataChooser.getActivityId())) return false;

        WfActivity thisActivity = SharkFunctions.getWfActivity(transaction, dataChooser.getProcessId(), dataChooser.getActivityId());
        // The chooser's own activity is only the starting point: its context is never validated,
        // and the search begins with its predecessor.
        WfActivity activity = getPreviousActivity(transaction, thisActivity);
        if(activity == null) {
            logger.debug("No previous activity found for [{}]", dataChooser.getActivityId());
            return false;
        }

        // Route activities, and activities whose data is valid but unchecked, let the loop step
        // further back; the first invalid activity ends the search with false.
        while (activity != null) {
            String processId =  activity.container(transaction).key(transaction);
            String activityId = activity.key(transaction);
            Activity activityDef = SharkFunctions.getActivityDefinition(transaction, processId, activityId);

            if (activityIsNotRoute(activityDef)) {
                Map<String,Object> activityContext = SharkFunctions.GetActivityContext(transaction, activity);
                // An activity without context cannot confirm the value, so the search stops here
                // instead of skipping it.
                if(activityContext == null) {
                    return false;
                }

                Map<String, String> rowToCompare = convertData(activityContext);
                boolean valid = validate(activityContext, rowToCompare);
                if (!valid) {
                    logger.debug("Datachooser is not valid according to activity [{}] data", activity.key(transaction));
                    return false;
                }else {
                    String message = "Datachooser is valid according to activity [{}] data";
                    // Valid data alone is not enough: the row is trusted and cached only when that
                    // activity's form was accepted with the chooser under check.
                    if (wasChecked(processId, activityId, activityDef)) {
                        logger.debug(message + " and this data was validated", activity.key(transaction));
                        cacheRecords(Lists.newArrayList(rowToCompare));
                        return true;
                    }else {
                        logger.debug(message + " but this data was NOT validated - checking another previous activity", activity.key(transaction));
                    }
                }
            }

            activity = getPreviousActivity(transaction, processId, activityId);
        }
        return false;
    }

    private boolean activityIsNotRoute(Activity activityDef) {
        return activityDef.getActivityType() != 0; //route type activity
    }

    /**
     * The criteria check short-circuits, so validateRow only sees rows whose activity matched
     * every criterion.
     */
    private boolean validate(Map<String,Object> context, Map<String, String> rowToCompare) {
        return validateFormCriteria(context) && validateRow(rowToCompare);
    }

    /**
     * Each non-blank criterion key must exist in the old context, and its value, cut down by
     * mappingValue to the chooser's row for variable-set choosers, must equal the current value
     * exactly. Blank keys are ignored and empty criteria pass.
     */
    private boolean validateFormCriteria(Map<String,Object> context) {
        Map<String, String> criteria = dataChooser.getCriteria();
        for (String criteriaKey : criteria.keySet()) {
            if (StringUtils.isNotBlank(criteriaKey)) {
                if(!context.containsKey(criteriaKey)) return false;
                String oldCriteriaValue = mappingValue(context.get(criteriaKey));
                if(!criteria.get(criteriaKey).equals(oldCriteriaValue)) return false;
            }
        }
        return true;
    }

    private WfActivity getPreviousActivity(SharkTransaction transaction, WfActivity activity) throws Exception {
        String processId =  activity.container(transaction).key(transaction);
        String activityId = activity.key(transaction);
        return getPreviousActivity(transaction, processId, activityId);
    }

    private WfActivity getPreviousActivity(SharkTransaction transaction, String processId, String activityId) throws Exception {
        return SharkFunctions.getPreviousActivity(transaction, processId, activityId);
    }

    private boolean wasChecked(String processId, String activityId, Activity activityDef) {
        // An activity of type 2, the automaticTask case, never counts as checked.
        boolean automaticTask = (activityDef.getActivityType() == 2);
        if(automaticTask) return false;

        ActivityStatus status = ActivityStatusManagerExtended.getActivityCurrentStatus(processId, activityId);
        // A null checkFormAccept flag counts as not accepted.
        return status != null && Boolean.TRUE.equals(status.getCheckFormAccept()) && dataChooserWasChecked(activityDef);
    }

    /**
     * The root mapping gets the context variable named after the chooser, and each mapping id gets
     * its mapped element's value. Absent variables become empty strings, and a later mapping with
     * the same id overwrites an earlier one.
     */
    private Map<String, String> convertData(Map<String, Object> context) {
        Map<String, String> validationData = Maps.newHashMap();

        String rootMapping = mappingValue(context.get(dataChooser.getName()));
        validationData.put(dataChooser.getRootMapping(), rootMapping);

        for (Mapping mapping : dataChooser.getMappings().values()) {
            String mappingValue = mappingValue(context.get(mapping.getMappedEl()));
            validationData.put(mapping.getMappingId(), mappingValue);
        }
        return validationData;
    }

    /**
     * For variable-set choosers the value holds one entry per row, joined by ';'. With "a;b;c",
     * row 1 gives "b", while row 5 is out of range and the whole "a;b;c" comes back.
     */
    private String mappingValue(Object variableValue) {
        String value = string(variableValue);
        if(dataChooser.isVariableSetDC()) {
            int row = Integer.parseInt(dataChooser.getRowNr());
            String[] values = value.split(";");
            if(values.length > row) {
                return values[row];
            }
        }
        return value;
    }

    private String string(Object value) {
        if(value == null) return "";
        return value.toString();
    }

    /**
     * Attributes named for view-only, hidden or variable-set view display count as not checked.
     * Any other attribute that names the chooser counts as checked, and having no such attribute
     * counts as not checked.
     */
    private boolean dataChooserWasChecked(Activity activity) {
        ExtendedAttribute datachooserAttr = findDatachooser(activity.getExtendedAttributes());
        if(datachooserAttr == null) {
            return false;
        }
        switch(datachooserAttr.getName()) {
            case "VariableToProcess_VIEW":
            case "VariableToProcess_HIDDEN":
            case "VARIABLE_SET_VIEW":
                return false;
            default:
                return true;
        }
    }

    /**
     * Returns the first attribute in definition order whose value is the chooser name. It also
     * matches an attribute whose name contains VARIABLE_SET and whose value lists the chooser name
     * on one of its lines. Returns null when nothing matches.
     */
    private ExtendedAttribute findDatachooser(ExtendedAttributes attributes) {
        for (int i = 0; i < attributes.size(); i++) {
            ExtendedAttribute attribute = (ExtendedAttribute) attributes.get(i);
            if(dataChooser.getName().equals(attribute.getVValue())) {
                return attribute;
            } else if(StringUtils.contains(attribute.getName(), "VARIABLE_SET")) {
                // CRLF is split as one break, so "a\r\nb" gives [a, b] with no empty entry between
                // them.
                String[] tableAttributes = attribute.getVValue().split("\r\n|[\n\r\u2028\u2029\u0085\f]");
                for(String tableAttribute : tableAttributes) {
                    if(dataChooser.getName().equals(tableAttribute))
                        return attribute;
                }
            }
        }
        return null;
    }
}
