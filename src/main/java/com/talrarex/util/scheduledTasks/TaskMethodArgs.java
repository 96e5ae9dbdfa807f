package com.talrarex.util.scheduledTasks;

import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;

import java.util.List;

import org.springframework.core.convert.support.DefaultConversionService;
import org.springframework.util.ClassUtils;

/**
 * The arguments of a scheduled task's method, from its stored parameters in position order: each
 * type is a class name (or a primitive's, such as int), each value its text.
 */
public class TaskMethodArgs {

    private final Class<?>[] argsClasses;

    private final Object[] argsObjects;

    public TaskMethodArgs(List<ScheduledTasksParametersTable> parameters) throws ClassNotFoundException {
        List<ScheduledTasksParametersTable> sorted = parameters.stream().sorted().toList();
        argsClasses = new Class<?>[sorted.size()];
        argsObjects = new Object[sorted.size()];
        DefaultConversionService conversion = new DefaultConversionService();
        for (int i = 0; i < sorted.size(); i++) {
            argsClasses[i] = ClassUtils.forName(sorted.get(i).getParameter_type(), null);
            argsObjects[i] = conversion.convert(sorted.get(i).getParameter_value(), argsClasses[i]);
        }
    }

    public Class<?>[] getArgsClasses() {
        return argsClasses;
    }

    public Object[] getArgsObjects() {
        return argsObjects;
    }
}
