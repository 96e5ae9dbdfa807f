package org.enhydra.shark.toolagent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.enhydra.shark.api.internal.toolagent.ApplicationBusy;
import org.enhydra.shark.api.internal.toolagent.ApplicationNotDefined;
import org.enhydra.shark.api.internal.toolagent.ApplicationNotStarted;
import org.enhydra.shark.api.internal.toolagent.ToolAgentGeneralException;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;

/**
 * Stand-in for the workflow engine: the tool agent that runs a Java class, through its static
 * execute method that takes one AppParameter for each parameter of the tool. The tool's AppClassName
 * extended attribute names the class, else the application's name does.
 */
public class JavaClassToolAgent extends AbstractToolAgent {

    @Override
    public void invokeApplication(SharkTransaction t, long handle, String applicationName, String processId,
            String assId, AppParameter[] parameters, Integer appMode)
            throws ApplicationNotStarted, ApplicationNotDefined, ApplicationBusy, ToolAgentGeneralException {
        super.invokeApplication(t, handle, applicationName, processId, assId, parameters, appMode);
        ExtendedAttribute classAttribute = appTool.getExtendedAttributes().getFirstExtendedAttributeForName("AppClassName");
        String className = classAttribute != null ? classAttribute.getVValue() : applicationName;
        Method execute = null;
        try {
            for (Method method : Class.forName(className).getMethods()) {
                if (method.getName().equals("execute") && Modifier.isStatic(method.getModifiers())
                        && method.getParameterCount() == parameters.length) {
                    execute = method;
                }
            }
        } catch (ClassNotFoundException e) {
            throw new ApplicationNotDefined("No class " + className, e);
        }
        if (execute == null) {
            throw new ApplicationNotDefined("No static execute method of " + parameters.length + " parameters in " + className);
        }
        try {
            status = 0L;
            execute.invoke(null, (Object[]) parameters);
            status = 4L;
        } catch (InvocationTargetException e) {
            status = -1L;
            throw new ToolAgentGeneralException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new ApplicationNotStarted(className + ".execute can not be called", e);
        }
    }
}
