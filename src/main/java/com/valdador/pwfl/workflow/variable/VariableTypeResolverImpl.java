/*
 * Maps workflow variables (process formal parameters and data fields) to Type constants, using
 * each variable's declared basic type and, for strings, its SUBTYPE and FORMAT extended
 * attributes. The two guessType overloads that take ids build a VariableCacheKey and share one
 * Guava cache, so a variable is resolved once per package id, internal version, process and, for
 * fields, activity. A data field counts as an array when any activity of its process lists the
 * field's id in a VARIABLE_SET or VARIABLE_SET_VIEW attribute. Basic types that are not recognised
 * fall back to STRING.
 */
package com.valdador.pwfl.workflow.variable;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Sets;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.Types;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import lombok.SneakyThrows;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.enhydra.shark.xpdl.elements.FormalParameter;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.stereotype.Component;

@Component
public class VariableTypeResolverImpl implements VariableTypeResolver {

	/**
	 * These are names of activity extended attributes whose values list, one per line, the ids of
	 * variables treated as arrays.
	 */
	private static final String VARIABLESET_ATTR = "VARIABLE_SET";
	private static final String VARIABLESET_VIEW_ATTR = "VARIABLE_SET_VIEW";

	/**
	 * These are compared with the declared basic type after it is upper-cased, so lowercase
	 * declarations also match.
	 */
	private static final String INTEGER_TYPE = "INTEGER";
	private static final String FLOAT_TYPE = "FLOAT";
	private static final String STRING_TYPE = "STRING";
	private static final String BOOLEAN_TYPE = "BOOLEAN";
	private static final String DATETIME_TYPE = "DATETIME";

	/**
	 * These are compared with SUBTYPE values, which getAttribute has already upper-cased.
	 */
	private static final String FLOAT_SUBTYPE = "FLOAT";
	private static final String AMOUNT_SUBTYPE = "AMOUNT";
	private static final String DATE_SUBTYPE = "DATE";
	private static final String INTEGER_SUBTYPE = "INTEGER";

	/**
	 * The cache has no size limit and no expiry, and parameter and field lookups share it, so
	 * entries stay for the life of this bean.
	 */
	private Cache<VariableCacheKey, Type<?>> cache = CacheBuilder.newBuilder().build();

	@Override
	public Type<?> guessType(FormalParameter parameter, Package pack, String processDefId) {
		try {
			return getVariableType(pack, processDefId, parameter);
		} catch (ExecutionException e) {
			// Cache.get wraps a checked failure of the loader in ExecutionException, and it is
			// rethrown unchecked so the interface method declares nothing.
			throw new RuntimeException(e);
		}
	}

	private Type<?> getVariableType(Package pack, String processDefId, FormalParameter parameter)
			throws ExecutionException {
		// This key leaves activityDefId null, so one entry serves the parameter for every activity
		// of the process.
		VariableCacheKey key = new VariableCacheKey(pack, processDefId, parameter.getId());
		return cache.get(key, () -> guessSimpleType(parameter));
	}

	private Type<?> guessSimpleType(FormalParameter parameter) {
		// Parameters have no array flag and no subtype handling, so every other basic type, STRING
		// included, maps to Types.STRING.
		String basicType = parameter.getDataType().getDataTypes().getBasicType().getType().toUpperCase();
		if (INTEGER_TYPE.equals(basicType)) {
			return Types.INTEGER;
		} else if (FLOAT_TYPE.equals(basicType)) {
			return Types.FLOAT;
		} else if (DATETIME_TYPE.equals(basicType)) {
			return Types.DATETIME;
		} else if (BOOLEAN_TYPE.equals(basicType)) {
			return Types.BOOLEAN;
		}
		return Types.STRING;
	}

	@Override
	public Type<?> guessType(DataField field, boolean array, String activityDefId) {
		try {
			// A field's parent is its containing collection, whose parent is the process, and the
			// cast throws ClassCastException if that grandparent is not a WorkflowProcess.
			WorkflowProcess process = (WorkflowProcess) field.getParent().getParent();
			// The process's grandparent is taken to be the owning Package, whose id and internal
			// version go into the key.
			Package pack = (Package) process.getParent().getParent();
			String processDefId = process.getId();
			return getVariableType(pack, processDefId, activityDefId, field, array);
		} catch (ExecutionException e) {
			throw new RuntimeException(e);
		}
	}

	private Type<?> getVariableType(Package pack, String processDefId, String activityDefId, DataField field,
			boolean array) throws ExecutionException {
		// The array flag is not part of the key, so the first call for a given field and activity
		// decides whether the cached type is the array form.
		VariableCacheKey key = new VariableCacheKey(pack, processDefId, activityDefId, field.getId());
		return cache.get(key, () -> guessType(field, array));
	}

	@SneakyThrows
	@Override
	public Type<?> guessType(DataField field) {
		WorkflowProcess process = (WorkflowProcess) field.getParent().getParent();
		boolean isArray = readVariableSetsVariables(process).stream()
				.anyMatch(variableId -> variableId.equals(field.getId()));
		return guessType(field, isArray);
	}

	@SneakyThrows
	@Override
	public boolean isArrayType(DataField field) {
		// This is the same membership test as in guessType(DataField), done as a set lookup.
		return readVariableSetsVariables((WorkflowProcess) field.getParent().getParent()).contains(field.getId());
	}

	private Type<?> guessType(DataField field, boolean array) {
		// For example, a STRING field with SUBTYPE AMOUNT and FORMAT "#,##0.00" contains a dot and
		// becomes FLOAT, with FORMAT "#,##0" it becomes INTEGER, and with neither FORMAT nor
		// DT_FORMAT it becomes FLOAT.
		String basicType = field.getDataType().getDataTypes().getBasicType().getType().toUpperCase();
		if (INTEGER_TYPE.equals(basicType)) {
			return array ? Types.INTEGER_ARRAY : Types.INTEGER;
		} else if (FLOAT_TYPE.equals(basicType)) {
			return array ? Types.FLOAT_ARRAY : Types.FLOAT;
		} else if (DATETIME_TYPE.equals(basicType)) {
			return array ? Types.DATETIME_ARRAY : Types.DATETIME;
		} else if (BOOLEAN_TYPE.equals(basicType)) {
			return array ? Types.BOOLEAN_ARRAY : Types.BOOLEAN;
		} else if (STRING_TYPE.equals(basicType)) {
			// SUBTYPE values other than the three numeric ones and DATE fall through to plain
			// STRING at the end.
			String subType = getAttribute(field, "SUBTYPE");
			if (subType == null) {
				return array ? Types.STRING_ARRAY : Types.STRING;
			}

			// numeric subtypes: a format without a decimal point means an integer
			if (AMOUNT_SUBTYPE.equals(subType) || FLOAT_SUBTYPE.equals(subType) || INTEGER_SUBTYPE.equals(subType)) {
				String format = getAttribute(field, "FORMAT");
				if (format == null) {
					// DT_FORMAT is read only when FORMAT is absent.
					format = getAttribute(field, "DT_FORMAT");
				}
				if (format == null || format.contains(".")) {
					return array ? Types.FLOAT_ARRAY : Types.FLOAT;
				} else {
					return array ? Types.INTEGER_ARRAY : Types.INTEGER;
				}
			} else if (DATE_SUBTYPE.equals(subType)) {
				return array ? Types.DATE_ARRAY : Types.DATE;
			}
		}
		return array ? Types.STRING_ARRAY : Types.STRING;
	}

	@Override
	public Set<String> readVariableSetsVariables(WorkflowProcess workflowProcess) throws Exception {
		Set<String> variables = Sets.newHashSet();
		// toElements() is untyped, hence the cast, and ids from all activities merge into one set,
		// so duplicates collapse.
		for (Activity activity : (Collection<Activity>) workflowProcess.getActivities().toElements()) {
			variables.addAll(getVariablesFromVariableSet(VARIABLESET_ATTR, activity));
			variables.addAll(getVariablesFromVariableSet(VARIABLESET_VIEW_ATTR, activity));
		}
		return variables;
	}

	private Set<String> getVariablesFromVariableSet(String variableSetType, Activity activity) {
		Set<String> variables = Sets.newHashSet();
		List<ExtendedAttribute> attributes = activity.getExtendedAttributes().getElementsForName(variableSetType);
		if (attributes != null) {
			for (ExtendedAttribute attribute : attributes) {
				String value = attribute.getVValue();
				if (value != null) {
					// Each line of the value is one variable id, so "a\r\nb" and "a\nb" both yield
					// a and b.
					variables.addAll(Arrays.asList(value.split("\\r?\\n")));
				}
			}
		}
		return variables;
	}

	private String getAttribute(DataField field, String attribute) {
		ExtendedAttributes attrs = field.getExtendedAttributes();
		if (attrs == null) {
			return null;
		}

		// Only the first attribute with that name counts, and a missing attribute block, attribute
		// or value each give null.
		ExtendedAttribute attr = attrs.getFirstExtendedAttributeForName(attribute);
		if (attr == null) {
			return null;
		}

		String value = attr.getVValue();
		// Upper-casing makes the subtype and format comparisons case-insensitive.
		return (value == null) ? null : value.toUpperCase();
	}

	/**
	 * The key keeps packageVersion, so entries for different internal versions of a package with
	 * the same id stay apart.
	 */
	class VariableCacheKey {
		private String packageId;
		private String packageVersion;
		private String processDefId;
		private String activityDefId;
		private String variableId;

		public VariableCacheKey(Package pack, String processDefId, String variableId) {
			this.packageId = pack.getId();
			this.packageVersion = pack.getInternalVersion();
			this.processDefId = processDefId;
			this.variableId = variableId;
		}

		public VariableCacheKey(Package pack, String processDefId, String activityDefId, String variableId) {
			// It reuses the three-argument constructor and then adds the activity id.
			this(pack, processDefId, variableId);
			this.activityDefId = activityDefId;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (obj instanceof VariableCacheKey) {
				VariableCacheKey other = (VariableCacheKey) obj;
				// All five fields, nulls included, must match, and EqualsBuilder treats two nulls
				// as equal.
				return new EqualsBuilder().append(packageId, other.packageId)
						.append(packageVersion, other.packageVersion).append(processDefId, other.processDefId)
						.append(activityDefId, other.activityDefId).append(variableId, other.variableId).isEquals();
			}
			return super.equals(obj);
		}

		@Override
		public int hashCode() {
			// It hashes the same five fields that equals compares, which keeps the two consistent
			// for cache lookups.
			return new HashCodeBuilder().append(packageId).append(packageVersion).append(processDefId)
					.append(activityDefId).append(variableId).toHashCode();
		}
	}

}
