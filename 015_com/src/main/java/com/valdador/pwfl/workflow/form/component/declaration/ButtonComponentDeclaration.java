/*
 * Holds one button as declared on a form: the action it belongs to, optional confirmation and
 * error texts, and an optional template component id used to match overrides against template
 * components. A declaration can be snapshotted and then have a second declaration merged into it,
 * where non-null values of the second one win.
 */
package com.valdador.pwfl.workflow.form.component.declaration;

import com.valdador.pwfl.workflow.component.declaration.ComponentDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ConditionDeclaration;
import com.valdador.pwfl.workflow.component.declaration.DefinedConfirmationDeclaration;
import com.valdador.pwfl.workflow.component.declaration.DefinedErrorDeclaration;

public class ButtonComponentDeclaration extends ComponentDeclaration {
    /**
     * A null action means the button applies to every action, as matchesToAction shows.
     */
    private String action;
    private DefinedConfirmationDeclaration confirmation;
    private DefinedErrorDeclaration error;
    private String templateComponentId;

    public ButtonComponentDeclaration(String id, ConditionDeclaration condition, String action) {
        super(id, condition);
        this.action = action;
    }

    public ButtonComponentDeclaration(String id,
                                      ConditionDeclaration condition,
                                      String action,
                                      DefinedConfirmationDeclaration confirmation,
                                      DefinedErrorDeclaration errorDeclaration,
                                      String templateComponentId) {
        this(id, condition, action);
        this.confirmation = confirmation;
        this.error = errorDeclaration;
        this.templateComponentId = templateComponentId;
    }

    /**
     * The copy is a new object, but it shares the same condition, confirmation and error instances
     * with this one. That lets a caller change the copy's fields without touching the original.
     */
    public ButtonComponentDeclaration generateSnapshot() {
        ButtonComponentDeclaration snapshot =
                new ButtonComponentDeclaration(this.getId(), this.getCondition(), this.action, this.confirmation,
                        this.error, this.templateComponentId);
        snapshot.setParameters(this.getParameters());
        return snapshot;
    }

    /**
     * A null action matches any name, including null. Otherwise the names must be exactly equal,
     * case included: an action "save" matches "save" but not "Save", and it does not match a null
     * name.
     */
    public boolean matchesToAction(String actionName) {
        if (action == null) {
            return true;
        }
        if (action.equals(actionName)) {
            return true;
        }
        return false;
    }

    /**
     * Each non-null field of other replaces the current value, and a null field leaves it as it
     * is. The id and templateComponentId are never changed. Each parameter name in other is passed
     * to changeParameter, so other's parameter map must not be null.
     */
    public void merge(ButtonComponentDeclaration other) {
        setCondition((other.getCondition() == null) ? getCondition() : other.getCondition());
        setAction((other.getAction() == null) ? getAction() : other.getAction());
        setConfirmation((other.getConfirmation() == null) ? getConfirmation() : other.getConfirmation());
        setError((other.getError() == null) ? getError() : other.getError());
        for (String name : other.getParameters().keySet()) {
            changeParameter(name, other.getParameter(name));
        }
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public DefinedConfirmationDeclaration getConfirmation() {
        return confirmation;
    }

    public void setConfirmation(DefinedConfirmationDeclaration confirmation) {
        this.confirmation = confirmation;
    }

    public DefinedErrorDeclaration getError() {
        return error;
    }

    public void setError(DefinedErrorDeclaration error) {
        this.error = error;
    }

    public String getTemplateComponentId() {
        return templateComponentId;
    }

    public void setTemplateComponentId(String templateComponentId) {
        this.templateComponentId = templateComponentId;
    }
}
