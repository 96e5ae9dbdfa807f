/*
 * Handles an application failure by logging it, optionally assigning preset values to workflow
 * variables, and then attaching its comment to the current activity so acceptance continues. The
 * variables and values arrays are filled through setters before handle is called.
 */
package com.valdador.pwfl.workflow.application.errorhandler;

import com.valdador.pwfl.workflow.AcceptanceContext;
import com.valdador.pwfl.workflow.WorkflowContext;
import com.valdador.pwfl.workflow.application.ApplicationContext;
import com.valdador.pwfl.workflow.variable.Variable;

import java.util.Arrays;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@EqualsAndHashCode(callSuper = true)
@Data
public class ContinueErrorHandler extends CommentErrorHandler implements ApplicationErrorHandler {

    private final static Logger log = LoggerFactory.getLogger(ContinueErrorHandler.class);

    private Variable[] variables;
    private String[] values;

    @Override
    public void handle(Exception ex) {
        log.info("Application throws an error, but acceptance will be continued.");
        log.error(ex.getMessage(), ex);
        // Assignment runs only when both arrays are non-null, non-empty, of equal length and free
        // of null entries; otherwise it is skipped without a log message and the comment is still
        // added.
        if ((variables != null && values != null) && (variables.length != 0 && values.length != 0) && (values.length == variables.length)
                && !Arrays.asList(variables).contains(null) && !Arrays.asList(values).contains(null)) {
            int index = 0;
            // Pairs by position: variables [a, b] with values ["1", "2"] set a to "1" and b to
            // "2", each converted by the variable's own type.
            for (Variable variable : variables) {
                setVariable(variable, values[index++]);
            }
            log.info("All variables were set.");
        }
        WorkflowContext context = getContext();
        addCommentToActivity(context.getProcessId(), context.getActivityId());
    }

    /**
     * An active acceptance context takes precedence over the application context.
     */
    private WorkflowContext getContext() {
        if (AcceptanceContext.isActive()) {
            return AcceptanceContext.current();
        }
        return ApplicationContext.current();
    }

    private void setVariable(Variable variable, String value) {
        try {
            variable.setValue(variable.getType().convert(value));
        } catch (RuntimeException ex) {
            log.error("Could not set variable[{}] of type [{}] with value [{}]. " +
                    "Cannot execute CONTINUE error handler, so acceptation will be stopped.", variable.getId(), variable.getType().name(), value);
            // Rethrowing ends handle: variables later in the array stay unset, earlier ones keep
            // their new values, and no comment is added.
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
     * Returns an empty string under the same checks as handle except for null values entries,
     * which print as "null"; [a, b] with ["1", "2"] gives "[a=1][b=2]".
     */
    private String variablesToString() {
        if (variables == null || variables.length == 0) {
            return "";
        } else if (values == null || values.length == 0) {
            return "";
        } else if (variables.length != values.length) {
            return "";
        } else if (Arrays.asList(variables).contains(null)) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        int index = 0;
        for (Variable var : variables) {
            builder.append("[").append(var.getId()).append("=").append(values[index++]).append("]");
        }
        return builder.toString();
    }

}
