/*
 * Holds a form button's declared settings on top of the common id, condition, inactive flag and
 * parameters: the action it runs, confirmation and error declarations, a template component id and
 * a custom description. generateSnapshot copies the declaration, matchesToAction tests an action
 * name against it, and merge overlays another declaration's non-null values onto this one.
 */
package com.valdador.pwfl.workflow.form.component.declaration;

import com.valdador.pwfl.workflow.component.declaration.ComponentDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ConditionDeclaration;
import com.valdador.pwfl.workflow.component.declaration.DefinedConfirmationDeclaration;
import com.valdador.pwfl.workflow.component.declaration.DefinedErrorDeclaration;

/**
 * Represents button component.
 */
public class ButtonComponentDeclaration extends ComponentDeclaration {

    /**
     * Null means no action is bound, which matchesToAction treats as matching any action.
     */
    private String action;
  
    private DefinedConfirmationDeclaration confirmation;

    private DefinedErrorDeclaration error;

    private String templateComponentId;

    /**
     * Filled only by setCustomDescription; the constructors, generateSnapshot and merge do not
     * carry it over.
     */
    protected String customDescription;

    public ButtonComponentDeclaration(String id, ConditionDeclaration condition, String action, boolean inactive) {
        super(id, condition, inactive);
        this.action = action;
    }

    public ButtonComponentDeclaration(String id, ConditionDeclaration condition, String action, DefinedConfirmationDeclaration confirmation, DefinedErrorDeclaration errorDeclaration, String templateComponentId, boolean inactive) {
        this(id, condition, action, inactive);
        this.confirmation = confirmation;
        this.error = errorDeclaration;
        this.templateComponentId = templateComponentId;
    }

    public ButtonComponentDeclaration generateSnapshot() {
        // The snapshot references the same confirmation and error objects as this declaration.
        ButtonComponentDeclaration snapshot = new ButtonComponentDeclaration(getId(), getCondition(), action, confirmation, error, templateComponentId, isInactive());
        // Parameters are set separately because no constructor takes them.
        snapshot.setParameters(getParameters());
        return snapshot;
    }

    /**
     * Checks whether given action matches current action declaration.
     * If there is no current declaration, then any action matches.
     */
    public boolean matchesToAction(String actionName) {
        if (action == null) {
            return true;
        }
        // The comparison is case-sensitive, and a null actionName gives false whenever an action
        // is set.
        return action.equals(actionName);
    }

    /**
     * Each null field of other keeps this declaration's value, and templateComponentId and
     * customDescription are left untouched. For example, if other has action "save" and no
     * condition, the action becomes "save" and the condition stays as it was.
     */
    public void merge(ButtonComponentDeclaration other) {
        this.setCondition(other.getCondition() == null ? this.getCondition() : other.getCondition());
        this.setAction(other.getAction() == null ? this.getAction() : other.getAction());
        this.setConfirmation(other.getConfirmation() == null ? this.getConfirmation() : other.getConfirmation());
        this.setError(other.getError() == null ? this.getError() : other.getError());
        // merge parameters
        for (String name : other.getParameters().keySet()) {
            this.changeParameter(name, other.getParameter(name));
        }
    }

    public String getAction() {
        return action;
    }

    public void setAction(final String action) {
        this.action = action;
    }

    public DefinedConfirmationDeclaration getConfirmation() {
        return confirmation;
    }

    public void setConfirmation(final DefinedConfirmationDeclaration confirmation) {
        this.confirmation = confirmation;
    }

    public DefinedErrorDeclaration getError() {
        return error;
    }

    public void setError(final DefinedErrorDeclaration error) {
        this.error = error;
    }

    public String getTemplateComponentId() {
        return templateComponentId;
    }

    public void setTemplateComponentId(final String templateComponentId) {
        this.templateComponentId = templateComponentId;
    }

    public String getCustomDescription() {
        return customDescription;
    }

    public void setCustomDescription(final String customDescription) {
        this.customDescription = customDescription;
    }
}
