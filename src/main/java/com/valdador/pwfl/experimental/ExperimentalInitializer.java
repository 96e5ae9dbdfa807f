package com.valdador.pwfl.experimental;

import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.stereotype.Component;

/**
 * Startup hook: reads the experimental feature flags once, before any bean asks for
 * {@link Experimental}. As a bean factory post-processor it runs ahead of every singleton; a second
 * context in the same JVM (the dispatcher's, a test's) shares the flags already read.
 */
@Component
class ExperimentalInitializer implements BeanFactoryPostProcessor {

    private static final AtomicBoolean INITIALIZED = new AtomicBoolean();

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {
        if (INITIALIZED.compareAndSet(false, true)) {
            ExperimentalConfiguration.initialize();
        }
    }
}
