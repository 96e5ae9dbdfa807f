/*
 * Turns stored scheduled-task parameter rows into ParameterDeclarations keyed by component
 * parameter id. getParsed matches each row to the component's ParameterDefinition through the
 * helper-derived id. createDeclaration then checks the row's stored type name against the
 * definition's Java type and builds either an array declaration, with one value per raw string, or
 * a single one. Both shapes convert strings through resolveValue. An empty value for a required
 * parameter is only logged and becomes a null value.
 */
package com.valdador.pwfl.administration.scheduledtask.declaration;

import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.util.CoreTools;
import com.valdador.pwfl.administration.scheduledtask.service.ScheduledTaskHelper;
import com.valdador.pwfl.component.ParameterDefinition;
import com.valdador.pwfl.core.type.ArrayType;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.workflow.component.declaration.ArrayParameterDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ParameterDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ParameterValue;
import com.valdador.pwfl.workflow.component.declaration.SingleParameterDeclaration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ScheduledTaskParameterParser {
	private static final Logger log = LoggerFactory.getLogger(ScheduledTaskParameterParser.class);
	
    @Autowired
    private ScheduledTaskHelper scheduledTaskHelper;
	
	/**
	 * A row whose id maps to no definition aborts the whole parse, while a definition without a
	 * row simply gets no entry. If two rows map to the same id, the later row's declaration
	 * replaces the earlier one.
	 */
	public Map<String, ParameterDeclaration> getParsed(List<ScheduledTasksParametersTable> tableParameters, List<ParameterDefinition<?>> componentParameters){
		Map<String, ParameterDeclaration> result = new HashMap<>();
		for (ScheduledTasksParametersTable tableParameter : tableParameters) {
			String id = scheduledTaskHelper.getComponentParameterId(tableParameter);
			ParameterDefinition<?> componentParameter = findById(componentParameters, id);
			ParameterDeclaration declaration = createDeclaration(tableParameter, componentParameter);
			result.put(componentParameter.getId(), declaration);
		}
		return result;
	}
	
	private ParameterDefinition<?> findById(List<ParameterDefinition<?>> componentParameters, String id){
		for (ParameterDefinition<?> componentParameter : componentParameters) {
			if (componentParameter.getId().equals(id)) {
				return componentParameter;
			}
		}
		// Throwing here means createDeclaration never receives a missing definition.
		throw new RuntimeException("Not found parameter for scheduled task with id: "+id);
	}
	
	private ParameterDeclaration createDeclaration(ScheduledTasksParametersTable tableParameter, ParameterDefinition<?> componentParameter) {
		Type<?> type = componentParameter.getType();
		// This runs before the array/single branch, so a mismatch fails for either shape. For
		// array parameters the comparison uses the array type's own Java class name, not the
		// element type's.
		validateType(tableParameter.getParameter_type(), type);
		if (componentParameter.isArray()) {
			return buildArrayDeclaration(tableParameter, componentParameter, type);
		}
		return buildSingleDeclaration(tableParameter, componentParameter, type);
	}
	
	private ParameterDeclaration buildArrayDeclaration(ScheduledTasksParametersTable tableParameter, 
			ParameterDefinition<?> componentParameter, Type<?> type) {
		List<String> rawValues = scheduledTaskHelper.getComponentArrayValue(tableParameter);
		ArrayParameterDeclaration arrayDeclaration = new ArrayParameterDeclaration();
		
		// Each element is parsed and typed with the element type of the ArrayType, not with the
		// array type itself.
		Type<?> componentType = ((ArrayType) type).getElementType();
		// A parameter is required only when it is neither optional nor has a default. For example,
		// optional=false with a default present gives false, so empty values pass without a
		// warning.
		boolean isParameterRequired = !componentParameter.isOptional() && !componentParameter.hasDefaultValue();
		for (String rawValue : rawValues) {
			
			// This is only a warning: the empty element still goes through resolveValue and is
			// added as a null value, which keeps element positions aligned.
			if (StringUtils.isEmpty(rawValue) && isParameterRequired) {
				log.warn("Parameter at position {} of type {} is required, but provided parameter has one of its values empty", 
						tableParameter.getParameter_position(), tableParameter.getParameter_type());
			}
			
			Object value = resolveValue(rawValue, componentType);
			ParameterValue paramValue = new ParameterValue((Type) componentType, value);
			arrayDeclaration.addValue(paramValue);
		}
		
		return arrayDeclaration;
	}

	private SingleParameterDeclaration buildSingleDeclaration(ScheduledTasksParametersTable tableParameter, 
			ParameterDefinition<?> componentParameter, Type<?> type) {
		String rawValue = scheduledTaskHelper.getComponentValue(tableParameter);
		
		boolean isParameterRequired = !componentParameter.isOptional() && !componentParameter.hasDefaultValue();
		// Same rule as for arrays: the empty value is logged only, and the declaration is still
		// built with a null value.
		if (StringUtils.isEmpty(rawValue) && isParameterRequired) {
			log.warn("Parameter at position {} of type {} is required, but provided parameter is empty", 
					tableParameter.getParameter_position(), tableParameter.getParameter_type());
		}
		
		Object value = resolveValue(rawValue, type);
		ParameterValue paramValue = new ParameterValue((Type) type, value);
		return new SingleParameterDeclaration(paramValue);
	}
	
    private void validateType(String tableType, Type<?> type) {
        // This is an exact match against Class.getName(), so a row must store the fully qualified
        // name. For example, an Integer type needs "java.lang.Integer"; a stored "Integer" would
        // throw.
        if (!tableType.equals(type.javaType().getName())) {
            throw new RuntimeException("Not passing types: " + tableType + ", " + type.javaType().getName());
        }
    }
    
    private Object resolveValue(String value, Type<?> type) {
    	// Null or empty input returns null at once without calling the parser.
    	if(StringUtils.isEmpty(value)) {
    		return null;
    	}
    	
        Object parsedValue = CoreTools.parseStringToObject(value, type.javaType());
        // A null from parseStringToObject is treated as an unsupported target type, so any
        // non-empty string that parses to null raises IllegalArgumentException.
        if(parsedValue != null) {
        	return parsedValue;
        }
        throw new IllegalArgumentException("Not supported type " + type.name() + " for scheduled task components");
    }

}
