package com.valdador.pwfl.experimental;

import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.stereotype.Component;

/**
 * Startup hook: reads the experimental feature flags once, before any bean asks for
 * {@link Experimental}. As a bean factory post-processor it runs ahead of every singleton.
 */
@Component
class ExperimentalInitializer implements BeanFactoryPostProcessor {

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {
        ExperimentalConfiguration.initialize();
    }
}
