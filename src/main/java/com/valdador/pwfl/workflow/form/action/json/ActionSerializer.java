/*
 * Gson serializer that writes an ActionDeclaration by joining it with the registered
 * ActionDefinition of the same id. The definition supplies the id, context variables and parameter
 * definitions, and the declaration supplies the target, condition and parameter values. The merged
 * ActionJson is handed back to Gson's context for output, and the function registry goes to
 * ComponentSerializer.
 */
package com.valdador.pwfl.workflow.form.action.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.valdador.pwfl.component.exception.ComponentNotRegisteredException;
import com.valdador.pwfl.core.function.FunctionRegistry;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;
import com.valdador.pwfl.workflow.form.action.ActionDefinition;
import com.valdador.pwfl.workflow.form.action.declaration.ActionDeclaration;
import com.valdador.pwfl.workflow.form.component.json.ComponentSerializer;

import java.lang.reflect.Type;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class ActionSerializer extends ComponentSerializer<ActionDeclaration> {

	private final WorkflowComponentRegistry componentRegistry;

	@Autowired
	public ActionSerializer(WorkflowComponentRegistry componentRegistry, FunctionRegistry functionRegistry) {
		super(functionRegistry);
		Assert.notNull(componentRegistry, "[Assertion failed] - this argument is required; it must not be null");
		this.componentRegistry = componentRegistry;
	}

	@Override
	public JsonElement serialize(ActionDeclaration declaration, Type type, JsonSerializationContext context) {
		ActionDefinition action = componentRegistry.getAction(declaration.getId());
		// An unknown id stops the whole serialization with ComponentNotRegisteredException rather
		// than writing a partial entry.
		if (action == null) {
			throw new ComponentNotRegisteredException("There is no action with id [" + declaration.getId() + "] available!");
		}

		ActionJson json = convertAction(action, declaration);

		return context.serialize(json);
	}

	private ActionJson convertAction(ActionDefinition action, ActionDeclaration declaration) {
		ActionJson json = new ActionJson();

		// Taken from the registered definition, which was looked up by the declaration's id.
		json.setId(action.getId());
		json.setTarget(declaration.getTarget());
		json.setCondition(convertCondition(declaration.getCondition()));
		json.setContextVariables(convertContextVariables(action));
		json.setParameters(convertArgumentsMap(action.getParameters(), declaration.getParameters()));

		return json;
	}
}
