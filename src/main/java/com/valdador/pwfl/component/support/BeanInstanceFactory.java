package com.valdador.pwfl.component.support;

import org.springframework.context.ApplicationContext;

/**
 * Makes instances as beans of a Spring context, so their dependencies are injected from it.
 */
public class BeanInstanceFactory implements InstanceFactory {

    private final ApplicationContext applicationContext;

    public BeanInstanceFactory(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @Override
    public <T> T createInstance(Class<T> type) {
        return applicationContext.getAutowireCapableBeanFactory().createBean(type);
    }
}
