/*
 * Gives each plugin's own Spring context support for @Async methods. Before a plugin initializes,
 * a BeanDefinitionRegistryPostProcessor is registered as a singleton in its context. That
 * post-processor adds a default thread-pool executor and Spring's async annotation processor, each
 * only when no bean of that name is already defined. The processor finds the executor by bean
 * name, so a plugin's own taskExecutor bean takes the place of the default pool.
 */
package com.valdador.pwfl.plugin.processor;

import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.framework.PluginContext;
import com.valdador.plugin.framework.PluginsException;
import com.valdador.plugin.framework.support.processor.PluginProcessorSupport;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.interceptor.AsyncUncaughtExceptionHandler;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.scheduling.annotation.AsyncAnnotationBeanPostProcessor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;

/**
 * <p>This {@link com.valdador.plugin.framework.support.processor.PluginProcessor plugin processor} adds ability to use
 * {@link org.springframework.scheduling.annotation.Async @Async annotation} on plugins.</p>
 */
@Component
public class AsyncSupportProcessor extends PluginProcessorSupport {

	private static final Logger log = LoggerFactory.getLogger(AsyncSupportProcessor.class);

	private static final String TASK_EXECUTOR_BEAN = "taskExecutor";

	@Override
	public void processBeforeInitialization(Plugin plugin) throws PluginsException {
		PluginContext context = plugin.getContext();
		context.registerSingleton("plugin-@async-registrar", asyncAnnotationProcessorRegistrar(plugin));
	}

	private BeanDefinitionRegistryPostProcessor asyncAnnotationProcessorRegistrar(Plugin plugin) {
		return registry -> {
			// Skipping a taken name keeps an executor the plugin declared itself, and the
			// annotation processor then uses that bean.
			if (!registry.containsBeanDefinition(TASK_EXECUTOR_BEAN)) {
				log.info("Registering default @Async task-executor for plugin {}", plugin.getKey());
				registry.registerBeanDefinition(TASK_EXECUTOR_BEAN, taskExecutorBeanDefinition(plugin));
			}
			// This is the bean name under which Spring's own @EnableAsync setup registers its
			// processor, so a plugin that enables async itself keeps its processor and gets no
			// second one.
			if (!registry.containsBeanDefinition("org.springframework.context.annotation.internalAsyncAnnotationProcessor")) {
				log.info("Registering @Async annotation processor for plugin {}", plugin.getKey());
				registerAsyncAnnotationProcessor(registry);
			}
		};
	}

	@SuppressWarnings("SpellCheckingInspection")
	private static BeanDefinition taskExecutorBeanDefinition(Plugin plugin) {
		// Extra threads start only once the queue is full: 130 long tasks submitted at once give
		// 20 running, 100 waiting and 10 rejected. Daemon threads do not keep the JVM alive, and
		// idle core threads may end.
		return BeanDefinitionBuilder.genericBeanDefinition(ThreadPoolTaskExecutor.class)
			.addPropertyValue("corePoolSize", 10)
			.addPropertyValue("maxPoolSize", 20)
			.addPropertyValue("queueCapacity", 100)
			.addPropertyValue("daemon", true)
			.addPropertyValue("allowCoreThreadTimeOut", true)
			.addPropertyValue("threadNamePrefix", "@async-plugin-pool-" + plugin.getKey() + "-")
			.getBeanDefinition();
	}

	private void registerAsyncAnnotationProcessor(BeanDefinitionRegistry registry) {
		// proxyTargetClass makes async proxies subclass the bean class, so @Async works on beans
		// without interfaces and they can still be injected by concrete type.
		AbstractBeanDefinition annotationProcessor = BeanDefinitionBuilder.genericBeanDefinition(AsyncAnnotationBeanPostProcessor.class)
			.addPropertyReference("executor", TASK_EXECUTOR_BEAN)
			.addPropertyValue("exceptionHandler", loggingExceptionHandler())
			.addPropertyValue("proxyTargetClass", true)
			.getBeanDefinition();
		registry.registerBeanDefinition("org.springframework.context.annotation.internalAsyncAnnotationProcessor", annotationProcessor);
	}

	@NonNull
	private AsyncUncaughtExceptionHandler loggingExceptionHandler() {
		// Spring calls this only for exceptions thrown by async methods returning void; passing
		// the exception last makes SLF4J log its stack trace.
		return (ex, method, params) -> log.error("Unexpected exception occurred invoking async method: {}", method, ex);
	}

}
