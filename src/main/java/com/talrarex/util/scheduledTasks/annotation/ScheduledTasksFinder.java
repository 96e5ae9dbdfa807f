/*
 * Scans the com.valdador and com.talrarex packages for classes assignable to AbstractAdvancedTask
 * and gathers the methods each declares. The scanner's default candidate test keeps only concrete,
 * independent classes.
 */
package com.talrarex.util.scheduledTasks.annotation;

import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AssignableTypeFilter;
import org.springframework.util.ClassUtils;

/**
 * Finds the methods that plain scheduled tasks may run: those declared by the program's concrete
 * subclasses of AbstractAdvancedTask.
 */
public class ScheduledTasksFinder {

	public static List<Method> findAll() throws ClassNotFoundException {
		ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
		scanner.addIncludeFilter(new AssignableTypeFilter(AbstractAdvancedTask.class));
		List<Method> methods = new ArrayList<>();
		// Each base package is scanned on its own, with the same filter.
		for (String basePackage : List.of("com.valdador", "com.talrarex")) {
			for (BeanDefinition candidate : scanner.findCandidateComponents(basePackage)) {
				// getDeclaredMethods gives private and static methods too, but none inherited.
				methods.addAll(Arrays.asList(ClassUtils.forName(candidate.getBeanClassName(), null).getDeclaredMethods()));
			}
		}
		return methods;
	}

	private ScheduledTasksFinder() {
	}
}
