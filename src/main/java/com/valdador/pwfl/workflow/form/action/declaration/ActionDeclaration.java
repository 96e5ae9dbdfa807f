/*
 * Declares an action component on a form, adding a target to the common id, condition and inactive
 * flag. The target is never null: the constructor falls back to ActionTarget.form() and the setter
 * rejects null.
 */
package com.valdador.pwfl.workflow.form.action.declaration;

import com.valdador.pwfl.workflow.component.declaration.ComponentDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ConditionDeclaration;
import com.valdador.pwfl.workflow.form.action.ActionTarget;

import org.springframework.util.Assert;

public class ActionDeclaration extends ComponentDeclaration {

    private ActionTarget target;

    public ActionDeclaration(String id, ActionTarget target, ConditionDeclaration condition, boolean inactive) {
        super(id, condition, inactive);
        this.target = (target != null) ? target : ActionTarget.form();
    }

    public ActionTarget getTarget() {
        return target;
    }

    public void setTarget(ActionTarget target) {
        // Throws IllegalArgumentException on null, which keeps the non-null target rule that the
        // constructor sets up.
        Assert.notNull(target, "[Assertion failed] - this argument is required; it must not be null");
        this.target = target;
    }

}
