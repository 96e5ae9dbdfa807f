package com.valdador.pwfl.administration.scheduledtask.service;

import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;

/**
 * Finds the classes that scheduled tasks name, through the class loader of the application.
 */
@Component
public class ScheduledTaskHelper {

    public boolean isAvailable(String className) {
        return ClassUtils.isPresent(className, classLoader());
    }

    public Class<?> findClass(String className) throws ClassNotFoundException {
        return ClassUtils.forName(className, classLoader());
    }

    private ClassLoader classLoader() {
        return ClassUtils.getDefaultClassLoader();
    }
}
