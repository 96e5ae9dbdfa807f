/*
 * Declares the engine transaction manager bean and wires a Spring TransactionInterceptor to it
 * through an advisor whose pointcut matches @SharkTransactional classes or methods. The
 * interceptor looks the manager up by bean name, and every matched method gets the default
 * transaction attribute.
 */
package com.valdador.pwfl.transaction;

import org.springframework.aop.support.ComposablePointcut;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.aop.support.annotation.AnnotationMatchingPointcut;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Role;
import org.springframework.transaction.interceptor.MatchAlwaysTransactionAttributeSource;
import org.springframework.transaction.interceptor.TransactionInterceptor;

/**
 * The engine transaction manager, and the advice that runs each {@link SharkTransactional} method in
 * its transaction: joined where the thread has one, else begun, committed on return and rolled back
 * on a runtime exception.
 */
@Configuration
public class SharkTransactionConfig {

	@Bean
	public SharkTransactionManagerImpl sharkTransactionManager() {
		return new SharkTransactionManagerImpl();
	}

	@Bean
	@Role(BeanDefinition.ROLE_INFRASTRUCTURE)
	public static TransactionInterceptor sharkTransactionInterceptor() {
		TransactionInterceptor interceptor = new TransactionInterceptor();
		// Resolved by bean name, so this string must stay equal to the name of the factory method
		// above; renaming either one breaks every advised call.
		interceptor.setTransactionManagerBeanName("sharkTransactionManager");
		// Every matched method gets the default attribute: join the thread's transaction or begin
		// one, and roll back on a RuntimeException or Error.
		interceptor.setTransactionAttributeSource(new MatchAlwaysTransactionAttributeSource());
		return interceptor;
	}

	@Bean
	@Role(BeanDefinition.ROLE_INFRASTRUCTURE)
	public static DefaultPointcutAdvisor sharkTransactionalAdvisor(
			@Qualifier("sharkTransactionInterceptor") TransactionInterceptor interceptor) {
		// Union of two matchers: a class that carries the annotation (true also checks its
		// superclasses and interfaces), or a method that carries it directly.
		return new DefaultPointcutAdvisor(new ComposablePointcut(new AnnotationMatchingPointcut(SharkTransactional.class, true))
				.union(AnnotationMatchingPointcut.forMethodAnnotation(SharkTransactional.class)),
				interceptor);
	}
}
