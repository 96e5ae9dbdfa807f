package com.valdador.pwfl.component.support;

import org.springframework.context.ApplicationContext;

/**
 * Makes a new instance of the class with its dependencies injected from the given context, as
 * Spring does for its own beans.
 */
public class BeanInstanceFactory implements InstanceFactory {

	private final ApplicationContext applicationContext;

	public BeanInstanceFactory(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}

	@Override
	public <T> T createInstance(Class<T> clazz) {
		return applicationContext.getAutowireCapableBeanFactory().createBean(clazz);
	}
}
