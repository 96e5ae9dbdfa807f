/*
 * Handles an application failure by logging it and letting acceptance go on. It can also assign
 * string values to workflow variables and then attach its comment to the current activity.
 * Variables and values are paired by position. Each value is converted by its variable's type. If
 * either array is missing or empty, or their lengths differ, nothing is assigned and no comment is
 * added.
 */
package com.valdador.pwfl.workflow.application.errorhandler;

import com.valdador.pwfl.workflow.AcceptanceContext;
import com.valdador.pwfl.workflow.WorkflowContext;
import com.valdador.pwfl.workflow.application.ApplicationContext;
import com.valdador.pwfl.workflow.variable.Variable;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
@EqualsAndHashCode(callSuper = true)
public class ContinueErrorHandler extends CommentErrorHandler implements ApplicationErrorHandler {

    private static final Logger log = LoggerFactory.getLogger(ContinueErrorHandler.class);

    /**
     * Targets filled by the factory from the "variables" setter; may be null.
     */
    private Variable[] variables;
    /**
     * Raw string values, in the same order as variables, converted on assignment.
     */
    private String[] values;

    @Override
    public void handle(Exception ex) {
        log.debug("Application throws an error, but acceptance will be continued.");
        log.error(ex.getMessage(), ex);

        // Each of these guards returns before the comment step, so the comment is only added when
        // assignments happen.
        if (variables == null || variables.length == 0) {
            return;
        }
        if (values == null || values.length == 0) {
            return;
        }
        if (variables.length != values.length) {
            return;
        }

        // Example: variables [a, b] with values ["1", "x"] set a to convert("1") and then b to
        // convert("x").
        int index = 0;
        for (Variable variable : variables) {
            setVariable(variable, values[index++]);
        }
        log.debug("All variables was set.");
        WorkflowContext context = getContext();
        addCommentToActivity(context.getProcessId(), context.getActivityId());
    }

    private WorkflowContext getContext() {
        // Prefers the acceptance context when one is active and otherwise uses the application
        // context to find the process and activity ids.
        return AcceptanceContext.isActive() ? AcceptanceContext.current() : ApplicationContext.current();
    }

    private void setVariable(Variable variable, String value) {
        try {
            variable.setValue(variable.getType().convert(value));
        } catch (RuntimeException ex) {
            log.error("Could not set variable[{}] of type [{}] with value [{}]. "
                    + "Cannot execute CONTINUE error handler, so acceptation will be stopped.",
                    variable.getId(), variable.getType().name(), value);
            // Rethrowing stops the run; variables assigned earlier in the loop keep their new
            // values.
            throw ex;
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[ ");
        builder.append("comment=").append(getComment());
        builder.append("; variablesWithValuesToSet=").append(variablesToString());
        builder.append(" ]");
        return builder.toString();
    }

    /**
     * Applies the same guards as handle, so an empty pair list here means handle would assign
     * nothing.
     */
    private String variablesToString() {
        if (variables == null || variables.length == 0) {
            return "";
        }
        if (values == null || values.length == 0) {
            return "";
        }
        if (variables.length != values.length) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        int index = 0;
        for (Variable variable : variables) {
            builder.append("[").append(variable.getId()).append("=")
                    .append(values[index++]).append("]");
        }
        return builder.toString();
    }
}
