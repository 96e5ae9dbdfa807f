/*
 * Decides whether a data chooser's current values can be accepted by walking the process history
 * backwards and comparing them with an earlier activity's stored context. The walk runs inside a
 * Shark transaction, starting from the activity before the current one and passing over route
 * activities. At each remaining activity, the stored context is turned into a row and its criteria
 * or evaluated parameters are compared. Any mismatch ends with false. A match on an activity where
 * form acceptance was checked and the chooser was shown caches the row and ends with true. Running
 * out of history, or any exception, also ends with false.
 */
package com.talrarex.util.dcValidator;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.talrarex.database.workflow.activities.ActivityStatus;
import com.talrarex.database.workflow.activities.ActivityStatusManagerExtended;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.dcValidator.CacheValidator.DataChooserCache;
import com.valdador.pwfl.transaction.support.SharkTransactionCallback;
import com.valdador.pwfl.transaction.support.SharkTransactionTemplate;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.form.datachooser.DataChooserEvaluator;
import com.valdador.pwfl.workflow.form.datachooser.DataChooserParameters;
import com.valdador.pwfl.workflow.variable.Variable;
import com.valdador.pwfl.workflow.variable.VariableFactory;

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

/**
 *  Ta klasa ma za zadanie walidować datachoosera na podstawie historii przejścia.
 *  Algorytm wyglada nastepująco:
 *
 *  1) Od razu odrzucamy datachooser'y, które nie mają przypisanego workflow (przypisany proces i czynność)
 *  2) Pobieramy poprzednią czynność.
 *  2.5) Jesteśmy zobligowani do pobrania poprzednich czynności - obslugujemy bezgraniczna ilosc bramek i rozgalezien.
 *  3) Porównujemy datachoosera z jego wartościami (value, mappings) oraz każdą wartością zmiennych z kryteriów.
 *  4) Jesteśmy pewni, ze zostało sprawdzone kryterium akceptacji formularza - tylko i wylacznie w takiej sytuacji, kiedy
 *     czynnosc nie jest typu Bramka.
 *  5) Basically: Jeżeli wszystkie pola datachoosera są zgodne ze znalezioną czynnością, to znaczy, ze:
 *     a) Znalezliśmy ostatnią czynnosc wykonana przez użytkownika, ktora sprawdzil datachoooser.
 *     b) Jezeli czynnosc nie byla bramka, to pewien mamy, ze to ta czynnosc jej twórca.
 */
public class HistoryValidator extends AbstractDCValidator {
	
	private static Logger logger = LoggerFactory.getLogger(HistoryValidator.class);
	/**
	 * Both beans come from Spring and are used only for declared choosers, to rebuild parameters
	 * from an older activity's context.
	 */
	private final VariableFactory variableFactory = SpringContext.getBean(VariableFactory.class);
	private final DataChooserEvaluator evaluator = SpringContext.getBean(DataChooserEvaluator.class);	
	
	public HistoryValidator(DataChooserToValidate dctv) {
		super("HistoryValidator", dctv);
	}
	
	@Override
	protected boolean doValidate() throws Exception {
		
		SharkTransactionTemplate transaction = new SharkTransactionTemplate();
		// The callback catches every Exception and returns false, so a failure during the history
		// walk makes the chooser invalid instead of propagating. Exceptions from the template
		// itself are not caught here.
		return transaction.execute(new SharkTransactionCallback<Boolean>() {
			@Override
			public Boolean doInSharkTransaction(SharkTransaction transaction, TransactionStatus status) throws Exception {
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
		// Without both a process id and an activity id, the chooser is invalid and no activity is
		// opened.
		if (!StringUtils.isBlank(dataChooser.getProcessId()) && !StringUtils.isBlank(dataChooser.getActivityId())) {
			WfActivity thisActivity = SharkFunctions.getWfActivity(transaction, dataChooser.getProcessId(), dataChooser.getActivityId());
			// The current activity's own data is never compared; the search starts one step back.
			WfActivity activity = getPreviousActivity(transaction, thisActivity);
			
			if (activity == null) {
				logger.debug("No previous activity found for [{}]", dataChooser.getActivityId());
				return false;
			}

			// Route activities are skipped without comparison. The loop ends with false once no
			// previous activity remains.
			while ( activity != null ) {
				String processId = activity.container(transaction).key(transaction);
				String activityId = activity.key(transaction);
				
				Activity activityDef = SharkFunctions.getActivityDefinition(transaction, processId, activityId);
				if ( activityIsNotRoute(activityDef) ) {
					Map<String, Object> activityContext = SharkFunctions.GetActivityContext(transaction, activity);
					// A missing context stops the search with false instead of moving on to older
					// activities.
					if (activityContext == null) {
						return false;
					}
					Map<String, String> rowToCompare = convertData(activityContext);
					boolean valid = validate(activityContext, rowToCompare);
					
					// The first non-route activity whose data differs ends the search, so
					// activities older than it are never consulted.
					if (!valid) {
						logger.debug("Datachooser is not valid according to activity [{}] data", activity.key(transaction));
						return false;
					}
					
					String message = "Datachooser is valid according to activity [{}] data";
					// A matching but unchecked activity does not settle the result. The walk
					// continues until a checked activity confirms the same data.
					if (wasChecked(processId, activityId, activityDef) ) {
						logger.debug(message + " and this data was validated", activity.key(transaction));
						cacheData(rowToCompare);
						return true;
					} else {
						logger.debug(message + " but this data was NOT validated - checking another previous activity", activity.key(transaction));
					}
				}
				// The next step back is computed from the activity just examined, not from the
				// starting one.
				activity = getPreviousActivity(transaction, processId, activityId);
			}
			
			return false;
		} else {
			return false;
		}
	}
	
	private boolean activityIsNotRoute(Activity activityDef) {
		// typ 0 - bramka (route)
		return activityDef.getActivityType() != 0;
	}

	private boolean validate(Map<String, Object> context, Map<String, String> rowToCompare) {
		return validateFormCriteria(context) && validateRow(rowToCompare);
	}

	private boolean validateFormCriteria(Map<String, Object> context) {
		// Without a declaration, each non-blank criteria key must exist in the old context, and
		// its value, read through mappingValue, must equal the current one. Blank keys are
		// ignored, and an empty criteria map passes.
		if (dataChooser.getComponentDeclaration() == null) {
			Map<String, String> criteria = dataChooser.getCriteria();
			for (String criteriaKey : criteria.keySet()) {
				if (StringUtils.isNotBlank(criteriaKey)) {
					if (!context.containsKey(criteriaKey)) {
						return false;
					}

					String oldCriteriaValue = mappingValue(context.get(criteriaKey));
					if (!criteria.get(criteriaKey).equals(oldCriteriaValue)) {
						return false;
					}
				}
			}
			return true;
		} else {
			// With a declaration, the old context is rebuilt into variables and evaluated into
			// parameters. They are accepted only if the current parameters contain no context
			// function and both sets are equal with equal hash codes.
			Map<String, Variable> variables = variableFactory.createVariables(dataChooser.getProcessId(), dataChooser.getActivityId(), context, true);
			DataChooserParameters previousParameters = new DataChooserParameters(evaluator.getParameters(dataChooser.getComponentDeclaration(), variables));
			DataChooserParameters parameters = new DataChooserParameters(dataChooser.getParameters());
			return !parameters.hasContextFunction() && previousParameters.equals(parameters) && (previousParameters.hashCode() == parameters.hashCode());
		}
	}

	private WfActivity getPreviousActivity(SharkTransaction transaction, WfActivity activity)	throws Exception {
		String processId = activity.container(transaction).key(transaction);
		String activityId = activity.key(transaction);
				
		return getPreviousActivity(transaction, processId, activityId);
	}

	private WfActivity getPreviousActivity(SharkTransaction transaction, String processId, String activityId)
			throws Exception {
		return SharkFunctions.getPreviousActivity(transaction, processId, activityId);
	}

	private boolean wasChecked(String processId, String activityId, Activity activityDef) throws Exception {
		// typ 2 - czynnosc automatyczna
		boolean automaticTask = (activityDef.getActivityType() == 2);
		// Automatic activities return false before any status lookup.
		if (automaticTask) {
			return false;
		}
		
		ActivityStatus status = ActivityStatusManagerExtended.getActivityCurrentStatus(processId, activityId);
		// Passes only when a status exists, its checkFormAccept is exactly TRUE (null counts as
		// false), and the chooser appears in the activity's extended attributes.
		return status != null && Boolean.TRUE.equals(status.getCheckFormAccept()) && dataChooserWasChecked(activityDef);
	}

	private Map<String, String> convertData(Map<String, Object> context) {

		Map<String, String> validationData = Maps.newHashMap();
		
		// The root value is read from the context variable named after the chooser. Every other
		// mapping is read from its mapped element and stored under its mapping id. Example: a
		// chooser "client" with root mapping "id" yields {"id": context["client"], ...}.
		String rootMapping = mappingValue(context.get(dataChooser.getName()));
		validationData.put(dataChooser.getRootMapping(), rootMapping);
		
		for (Mapping mapping : dataChooser.getMappings().values()) {
			String mappingValue = mappingValue(context.get(mapping.getMappedEl()));
			validationData.put(mapping.getMappingId(), mappingValue);
		}
		
		return validationData;
	}

	private String mappingValue(Object variableValue) {
		String value = string(variableValue);
		// For a variable-set chooser, the stored value is a semicolon-separated list and the entry
		// at the chooser's row is taken: "a;b;c" with row "1" gives "b". A row past the end
		// returns the whole string, and a non-numeric row throws NumberFormatException, which the
		// transaction callback turns into false.
		if (dataChooser.isVariableSetDC()) {
			int row = Integer.parseInt(dataChooser.getRowNr());
			// String.split drops trailing empty entries, so "a;;" gives ["a"], and row 1 then
			// falls back to the whole string.
			String[] values = value.split(";");
			if (values.length > row) {
				return values[row];
			}
		}
		return value;
	}

	private String string(Object value) {
		// A null or absent variable becomes "", so it compares equal to an empty current value.
		if (value == null) {
			return "";
		}
		return value.toString();
	}

	private boolean dataChooserWasChecked(Activity activity) {
		ExtendedAttribute datachooserAttr = findDatachooser(activity.getExtendedAttributes());
		if (datachooserAttr == null) {
			return false;
		}
		
		// An attribute with one of these names counts as not checked; any other matching attribute
		// counts as checked.
		switch (datachooserAttr.getName()) {
		case "VariableToProcess_VIEW":
		case "VariableToProcess_HIDDEN":
		case "VARIABLE_SET_VIEW":
			return false;
		default:
			return true;
		}
	}

	/**
	 * Returns the first attribute, in definition order, whose value equals the chooser name. For
	 * attributes whose name contains VARIABLE_SET, any single line of the value may match instead,
	 * with lines split on CRLF or any single line terminator. Returns null when nothing matches.
	 */
	private ExtendedAttribute findDatachooser(ExtendedAttributes attributes) {
		for (int i = 0; i < attributes.size(); i++) {
			ExtendedAttribute attribute = (ExtendedAttribute) attributes.get(i);
			if (dataChooser.getName().equals(attribute.getVValue())) {
				return attribute;
			} else if (StringUtils.contains(attribute.getName(), "VARIABLE_SET")) {
				String[] tableAttributes = attribute.getVValue().split("\r\n|[\n\r\u2028\u2029\u0085\f]");
				for (int j = 0; j < tableAttributes.length; j++) {
					if (dataChooser.getName().equals(tableAttributes[j])) {
						return attribute;
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * The matched row is cached as a one-record list, keyed by criteria and custom keys or by
	 * parameters, depending on whether the chooser has a declaration.
	 */
	private void cacheData(Map<String, String> data) {
		if (dataChooser.getComponentDeclaration() == null) {
			DataChooserCache.get().put(dataChooser.getName(), dataChooser.getActivityId(), dataChooser.getCriteria(), dataChooser.getCustomKeys(), Lists.newArrayList(data));	
		} else {
			DataChooserCache.get().put(dataChooser.getName(), dataChooser.getActivityId(), dataChooser.getParameters(), Lists.newArrayList(data));
		}
	}
}
