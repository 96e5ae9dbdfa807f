/*
 * Function listener that logs each invocation at info level with its raw arguments and resolved
 * parameter values. It stays silent when any active execution context has logging turned off.
 */
package com.valdador.pwfl.core.function;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.component.Parameters;
import com.valdador.pwfl.workflow.AcceptanceContext;
import com.valdador.pwfl.workflow.application.ApplicationContext;
import com.valdador.pwfl.workflow.form.datachooser.DataChooserContext;
import com.valdador.pwfl.workflow.form.validator.ValidationContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
class FunctionCallLoggingListener implements FunctionListener {

    private static final Logger log = LoggerFactory.getLogger(FunctionCallLoggingListener.class);

    @Override
    public void beforeCall(Parameters parameters, Object[] args) {
        // The limit is read from system properties on every call, even when logging is off, and
        // narrowed from long to int. Parameters.toString uses it to bound the printed values.
        int logsParamsLimit = SystemProperties.getLong(DefinedSystemParameter.LOGS_PARAMS_LIMIT).intValue();
        if (isLoggingEnabled()) {
            log.info("Invoking function {} with arguments {} and resolved values {}", this, args, parameters.toString(logsParamsLimit));
        }
    }

    /**
     * An inactive context counts as enabled, so logging needs every active context to allow it.
     * For example, an active validation context with logging off suppresses the line even when the
     * function context allows logging.
     */
    private boolean isLoggingEnabled() {
        return (!ApplicationContext.isActive() || ApplicationContext.current().isEnableLog())
                && (!AcceptanceContext.isActive() || AcceptanceContext.current().isEnableLog())
                && (!DataChooserContext.isActive() || DataChooserContext.current().isEnableLog())
                && (!ValidationContext.isActive() || ValidationContext.current().isEnableLog())
                && (!FunctionContext.isActive() || FunctionContext.current().isEnableLog());
    }
}
