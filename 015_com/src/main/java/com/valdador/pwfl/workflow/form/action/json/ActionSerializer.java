/*
 * Turns an ActionDeclaration into JSON by looking up the registered ActionDefinition with the same
 * id and combining the two into an ActionJson, which the Gson context then writes out. The
 * definition supplies the id, the context variables and the parameter definitions. The declaration
 * supplies the target, the condition and the parameter values.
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

    /**
     * Source of the action definitions; every declaration being serialized must have its id
     * registered here.
     */
    private final WorkflowComponentRegistry componentRegistry;

    @Autowired
    public ActionSerializer(WorkflowComponentRegistry componentRegistry, FunctionRegistry functionRegistry) {
        super(functionRegistry);
        Assert.notNull(componentRegistry);
        this.componentRegistry = componentRegistry;
    }

    @Override
    public JsonElement serialize(ActionDeclaration declaration, Type type, JsonSerializationContext context) {
        // An unknown id fails the whole serialization with ComponentNotRegisteredException rather
        // than writing partial JSON.
        ActionDefinition action = componentRegistry.getAction(declaration.getId());
        if (action == null) {
            throw new ComponentNotRegisteredException("There is no action with id [" + declaration.getId() + "] available!");
        }
        ActionJson json = convertAction(action, declaration);
        return context.serialize(json);
    }

    /**
     * The condition and argument conversion use helpers inherited from ComponentSerializer; only
     * the target is copied unchanged from the declaration.
     */
    private ActionJson convertAction(ActionDefinition action, ActionDeclaration declaration) {
        ActionJson json = new ActionJson();
        json.setId(action.getId());
        json.setTarget(declaration.getTarget());
        json.setCondition(convertCondition(declaration.getCondition()));
        json.setContextVariables(convertContextVariables(action));
        // Pairs the definition's parameter list with the values given in the declaration.
        json.setParameters(convertArgumentsMap(action.getParameters(), declaration.getParameters()));
        return json;
    }

}
