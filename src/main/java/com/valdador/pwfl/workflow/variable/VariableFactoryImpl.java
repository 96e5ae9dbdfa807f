/*
 * Builds maps of workflow Variables keyed by id from a context map of raw values, typing each
 * entry from the XPDL definition of the process. The public entry points take either runtime
 * process and activity ids or an already loaded Package. Runtime ids are first resolved, inside
 * the current Shark transaction, to the package and to definition ids. The process's formal
 * parameters are read first, then its data fields, and each one's raw value is converted to the
 * guessed type before a mutable VariableImpl or an ImmutableVariable is built. A value that fails
 * conversion is logged and becomes null, while failures in the lookup and building steps are
 * rethrown as VariableCreationException.
 */
package com.valdador.pwfl.workflow.variable;

import com.google.common.collect.Maps;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.core.type.ArrayType;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.transaction.SharkTransactionManager;
import com.valdador.pwfl.transaction.SharkTransactional;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.DataFields;
import org.enhydra.shark.xpdl.elements.FormalParameter;
import org.enhydra.shark.xpdl.elements.FormalParameters;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.joda.time.format.DateTimeParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Exposed both as a Spring component and through the plugin framework under the VariableFactory
 * interface.
 */
@Component
@Provides(VariableFactory.class)
public class VariableFactoryImpl implements VariableFactory {
	private static final Logger	log					= LoggerFactory.getLogger(VariableFactoryImpl.class);

	/**
	 * Separator for array values stored as one string; it is used with split limit -1 so that
	 * empty trailing elements are kept.
	 */
	private static final String	ARRAY_VALUES_SPLITTER	= ";";
	/**
	 * Parse-only formatter (its printer is null) that accepts a date-time with or without seconds,
	 * i.e. "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd HH:mm".
	 */
	private static final DateTimeFormatter DATETIME_FORMATTER = new DateTimeFormatterBuilder()
			.append(null, new DateTimeParser[] {
			    DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").getParser(),
			    DateTimeFormat.forPattern("yyyy-MM-dd HH:mm").getParser()})
			.toFormatter();

	/**
	 * Decides each variable's Type and which data fields are arrays.
	 */
	@Autowired
	private VariableTypeResolver				variableTypeResolver;
	/**
	 * Supplies the current Shark transaction used to look up the package and definition ids.
	 */
	@Autowired
	private SharkTransactionManager		sharkTxManager;

	/**
	 * Metoda tworzy varaible na podstawie przekazanej listy <id, value> na
	 * podstawie procesu, do ktorego nalezy aktywnosc oraz package
	 * 
	 * @param processId
	 * @param activityId
	 * @param context
	 * @return mapa zmiennych
	 */
	@Override
	@SharkTransactional
	public Map<String, Variable> createVariables(String processId,
			String activityId, Map<String, Object> context,
			boolean compatibleValuesTypes) {
		// The public variants differ only in the immutable flag, false here and true in the
		// immutable ones.
		return createVariables(processId, activityId, context, false,
				compatibleValuesTypes);
	}

	@Override
	@SharkTransactional
	public Map<String, Variable> createImmutableVariables(String processId,
			String activityId, Map<String, Object> context,
			boolean compatibleValuesTypes) {
		return createVariables(processId, activityId, context, true,
				compatibleValuesTypes);
	}

	@Override
	public Map<String, Variable> createVariables(Package pack,
			String processDefId, String activityDefId,
			Map<String, Object> context, boolean compatibleValuesTypes) {
		return createVariables(pack, processDefId, activityDefId, context,
				false, compatibleValuesTypes);
	}

	@Override
	public Map<String, Variable> createImmutableVariables(Package pack,
			String processDefId, String activityDefId,
			Map<String, Object> context, boolean compatibleValuesTypes) {
		return createVariables(pack, processDefId, activityDefId, context, true,
				compatibleValuesTypes);
	}

	/**
	 * Method creates variables from Java object having passed variable
	 * ids and values
	 * 
	 * @param processId
	 * @param activityId
	 * @param context
	 * @param immutableVariables
	 * @param compatibleValuesTypes
	 *            -- use compatible value types inside variable values (such as
	 *            Date instead of String etc)
	 * @return map of variables by id
	 */
	private Map<String, Variable> createVariables(String processId,
			String activityId, Map<String, Object> context,
			boolean immutableVariables, boolean compatibleValuesTypes) {
		Map<String, Variable> variables;

		try {
			// shark transaction
			SharkTransaction st = sharkTxManager.getSharkTransaction();

			// Runtime ids are mapped to the definition ids because the XPDL package is indexed by
			// definitions, not by running instances.
			Package pack = XpdlPackageManager.getInstance().getPackageByProcessId(st, processId);
			String processDefId = buildProcessDefId(st, processId);
			String activityDefId = buildActivityDefId(st, processId, activityId);

			// Writes into the caller's map, and only when it already has an "ActivityId" key; in
			// that case the stored value is replaced by the runtime activity id.
			if (context.containsKey("ActivityId"))
				context.put("ActivityId", activityId);

			variables = createVariables(pack, processDefId, activityDefId,
					context, immutableVariables, compatibleValuesTypes);

		} catch (Exception e) {
			// Any lookup or creation failure, including an exception already thrown by the inner
			// overload, is wrapped again with the same message.
			throw new VariableCreationException(e.getMessage(), e);
		}

		return variables;
	}

	/**
	 * Main method to create Variables
	 * 
	 * @param pack
	 * @param processDefId
	 * @param activityDefId
	 * @param context
	 * @param immutableVariables
	 * @param compatibleValuesTypes
	 * @return map of variables created from process formal parameters and
	 *         process fields, with values taken from context
	 */
	private Map<String, Variable> createVariables(Package pack,
			String processDefId, String activityDefId,
			Map<String, Object> context, boolean immutableVariables,
			boolean compatibleValuesTypes) {
		Map<String, Variable> variables;
		try {
			variables = Maps.newHashMap();
			// Data fields are added after formal parameters, so a data field with the same id as a
			// parameter replaces it in the result.
			WorkflowProcess workflowProcess = pack.getWorkflowProcess(processDefId);

			// get FormalParameters
			variables.putAll(createFormalParameters(workflowProcess.getFormalParameters(), pack, processDefId,
					activityDefId, context, immutableVariables, compatibleValuesTypes));

			// get DataFieldsVariables
			Set<String> arrayVariables = variableTypeResolver.readVariableSetsVariables(workflowProcess);
			DataFields processFields = workflowProcess.getDataFields();
			for (int i = 0; i < processFields.size(); i++) {
				DataField field = (DataField) processFields.get(i);

				// A field counts as an array only when the resolver lists its id in the process's
				// variable sets.
				boolean isArray = arrayVariables.contains(field.getId());
				// An id missing from the context gives a null raw value, so every declared field
				// still gets a variable.
				Variable variable = createVariable(field, isArray, context.get(field.getId()),
						activityDefId, immutableVariables, compatibleValuesTypes);

				variables.put(variable.getId(), variable);
			}
		} catch (Exception e) {
			throw new VariableCreationException(e.getMessage(), e);
		}
		return variables;
	}

	private String buildProcessDefId(SharkTransaction sharkTransaction, String processId) {
			return SharkFunctions.getProcessDefId(sharkTransaction, processId);
	}

	private String buildActivityDefId(SharkTransaction sharkTransaction, String processId, String activityId) {
			return SharkFunctions.getActivityDefId(sharkTransaction, processId, activityId);
	}

	/**
	 * @param field
	 * @param isArray
	 * @param value
	 * @param activityDefId
	 * @param immutable
	 * @param compatibleValuesTypes
	 *            -- use compatible value types inside variable values (such as
	 *            Date instead of String etc)
	 * @return Variable built from DataField
	 */
	private Variable createVariable(DataField field, boolean isArray,
			Object value, String activityDefId, boolean immutable,
			boolean compatibleValuesTypes) {
		Type<?> type = variableTypeResolver.guessType(field, isArray, activityDefId);
		Object resolvedValue = resolveValue(value, type, compatibleValuesTypes, field.getId());

		// The XPDL basic type is kept next to the guessed type so that createVariableInstance has
		// a fallback.
		String basicType = field.getDataType().getDataTypes().getBasicType().getType();

		return createVariableInstance(field.getId(), field.getName(), type,
				Types.get(basicType), resolvedValue, immutable);
	}

	private Variable createVariableInstance(String id, String name,
			Type<?> type, Type<?> basicType, Object value, boolean immutable) {
		// When the converted value does not fit the guessed type, the variable is typed with the
		// basic type instead, which keeps the constructor's instance check from failing.
		type = ((Type) type).isInstance(value) ? type : basicType;
		if (immutable) {
			return new ImmutableVariable(id, name, type, basicType, value);
		} else {
			return new VariableImpl(id, name, type, basicType, value);
		}
	}

	private Map<String, Variable> createFormalParameters(
			FormalParameters formalParameters, Package pack,
			String processDefId, String activityDefId,
			Map<String, Object> context, boolean immutable,
			boolean compatibleValuesTypes) {
		Map<String, Variable> variables = Maps.newHashMap();
		for (int i = 0; i < formalParameters.size(); i++) {
			FormalParameter parameter = (FormalParameter) formalParameters.get(i);
			Variable variable = createFormalParameter(parameter,
					context.get(parameter.getId()), pack, processDefId, immutable,
					compatibleValuesTypes);

			variables.put(variable.getId(), variable);
		}
		return variables;
	}

	private Variable createFormalParameter(FormalParameter parameter, Object value,
	                                       Package pack, String processDefId, boolean immutable,
			boolean compatibleValuesTypes) {

		Type<?> type = variableTypeResolver.guessType(parameter, pack, processDefId);
		Object resolvedValue = resolveValue(value, type, compatibleValuesTypes, parameter.getId());

		String basicType = parameter.getDataType().getDataTypes().getBasicType().getType();
		// A parameter whose mode lacks "OUT" is forced immutable: "IN" gives an immutable
		// variable, "INOUT" or "OUT" keeps the caller's choice.
		immutable = immutable || !parameter.getMode().contains("OUT");
		return createVariableInstance(parameter.getId(), null, type,
				Types.get(basicType), resolvedValue, immutable);
	}

	/**
	 * Parse the raw value according to the passed {@link Type}.
	 * 
	 * @param value
	 *            Raw variable value.
	 * @param type
	 *            Type instance of this {@link Variable}.
	 * @param compatibleValuesTypes
	 *            use compatible value types inside variable values (such as
	 *            Date instead of String etc)
	 * @param variableId
	 *            String representing Id of the variable.
	 * 
	 * @return A converted value, or null if it could not be resolved.
	 */
	private Object resolveValue(Object value, Type<?> type,
			boolean compatibleValuesTypes, String variableId) {
		try {
			// Array values are expected as one delimited String, and any other object fails the
			// cast and is caught below.
			if (type instanceof ArrayType) {
				if (value == null) {
					return value;
				}
				// Example: for an INTEGER_ARRAY type, "1;;3" splits to ["1", "", "3"] and resolves
				// to [1, null, 3], since blank elements become null.
				String[] arrayValues = ((String) value).split(
						ARRAY_VALUES_SPLITTER, -1);
				Object[] arrayElements = new Object[arrayValues.length];
				for (int i = 0; i < arrayValues.length; i++) {
					arrayElements[i] = resolveSingleValue(arrayValues[i],
							type, variableId);
				}

				return type.read(arrayElements);
			} else {
				// With compatible types, the raw object is passed on unconverted except for DATE
				// and DATETIME; otherwise it is first turned into a String and parsed.
				if (compatibleValuesTypes)
					return parseSingleValue(value, type, variableId);
				return resolveSingleValue(value == null ? null
						: value.toString(), type, variableId);
			}
		} catch (Exception e) {
			// Conversion errors never propagate; the variable is created with a null value
			// instead.
			log.error("Could not resolve value [" + value + "] of variable ["
					+ variableId + "] with resolved type '" + type + "'");
			log.error(e.getMessage(), e);
		}
		return null;
	}

	private Object parseSingleValue(Object value, Type<?> type, String variableId) {
		// DATE values must be Strings here; a blank one gives null, and a longer one keeps only
		// its first ten characters.
		if (type == Types.DATE)
			return StringUtils.hasText((String) value) ? LocalDate.parse(
					prepareDateValue((String) value), DateTimeFormat
							.forPattern("yyyy-MM-dd"))
					: (LocalDate) null;
		// Only a java.util.Date becomes a LocalDateTime; any other object, including a String,
		// gives null.
		if (type == Types.DATETIME)
			return value == null || !(value instanceof Date) ? (LocalDateTime) null
					: new LocalDateTime((Date) value);
		return value;
	}

	private Object resolveSingleValue(String value, Type<?> type,
			String variableId) {
		if (type == Types.INTEGER || type == Types.INTEGER_ARRAY) {
			if (StringUtils.hasText(value)) {
    			// A decimal string is truncated toward zero through Double, e.g. "12.9" gives 12
    			// and "-12.9" gives -12.
    			if (value.contains("."))
    				return Double.valueOf(value).longValue();
    			return Long.valueOf(value);
			}else{
				return null;
			}
		} else if (type == Types.FLOAT || type == Types.FLOAT_ARRAY) {
			// Blank input gives null rather than zero for every numeric, date and boolean type.
			return StringUtils.hasText(value) ? Double.valueOf(value) : (Double) null;
		} else if (type == Types.DATE || type == Types.DATE_ARRAY)
			return StringUtils.hasText(value) ? LocalDate.parse(
					prepareDateValue(value), DateTimeFormat
							.forPattern("yyyy-MM-dd"))
					: (LocalDate) null;
		else if (type == Types.DATETIME || type == Types.DATETIME_ARRAY)
			return StringUtils.hasText(value) ? LocalDateTime.parse(
					prepareDateTimeValue(value), DATETIME_FORMATTER) : (LocalDateTime) null;
		else if (type == Types.BOOLEAN || type == Types.BOOLEAN_ARRAY)
			return StringUtils.hasText(value) ? Boolean.valueOf(value) : (Boolean) null;
		// Types without a branch keep the String form unchanged.
		return value;
	}

	private String prepareDateValue(String date) {
		// Keeps the "yyyy-MM-dd" prefix of a longer date-time string; input shorter than ten
		// characters throws, which resolveValue turns into a null value.
		return date.substring(0, 10);
	}

	// trims to the length of "yyyy-MM-dd HH:mm:ss"
	private String prepareDateTimeValue(String dateTime) {
		// Strings of 19 characters or fewer, such as the minute-precision form, pass unchanged,
		// and anything after the seconds, such as a fraction, is dropped.
		if (dateTime != null && dateTime.length() > 19)
			return dateTime.substring(0, 19);
		return dateTime;
	}

}
