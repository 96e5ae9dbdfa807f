/*
 * Finds methods that can run as scheduled tasks and describes each as a ScheduledTaskMethodDto
 * through ScheduledTaskMethodHelper. Methods come from annotation scanning, from the workflow
 * component registry, or from a class named through ScheduledTaskHelper. For a stored task, its
 * parameter rows are ordered by position, resolved to classes and used for an exact reflective
 * lookup of the declared method. A component skips method lookup and reports its own info. Most
 * lookup failures end in an empty Optional, while class-loader and class-not-found errors can
 * still propagate from the helper.
 */
package com.valdador.pwfl.administration.scheduledtask.service;

import com.google.common.collect.Lists;
import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.util.scheduledTasks.AbstractAdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.ScheduledTasksFinder;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTask;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskMethodDto;
import com.valdador.pwfl.administration.scheduledtask.info.exceptions.ScheduledTaskParameterNotFoundException;
import com.valdador.pwfl.reflection.exception.NoClassLoaderFoundException;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ScheduledTaskMethodFinder {

	private static final Logger log = LoggerFactory.getLogger(ScheduledTaskMethodFinder.class);

	@Autowired
	private ScheduledTaskHelper scheduledTaskHelper;
	@Autowired
	private ScheduledTaskMethodHelper scheduledTaskMethodHelper;
	@Autowired
	private WorkflowComponentRegistry workflowComponentRegistry;

	/**
	 * The result lists annotated methods that pass validation first, followed by the info of each
	 * registered workflow component.
	 */
	public List<ScheduledTaskMethodDto> findScheduledTaskMethods() throws Exception {
		List<Method> methods = ScheduledTasksFinder.findAll();
		List<ScheduledTaskMethodDto> methodDtos = getMethodsInfo(methods);
		List<ScheduledTaskMethodDto> foundMethodDtos = new LinkedList<>(methodDtos);

		List<ScheduledTask> scheduledTasks = workflowComponentRegistry.getScheduledTasks();
		for (ScheduledTask task : scheduledTasks) {
			foundMethodDtos.add(task.info());
		}
		return foundMethodDtos;
	}

	/**
	 * A component name yields its single info entry. Any other class contributes its own declared
	 * methods, not inherited ones, that pass isMethodValidScheduledTask.
	 */
	public List<ScheduledTaskMethodDto> findScheduledTaskMethods(final String className) throws NoClassLoaderFoundException, ClassNotFoundException {
		List<ScheduledTaskMethodDto> foundMethodDtos = new LinkedList<>();

		if (scheduledTaskHelper.isComponent(className)) {
			ScheduledTask task = scheduledTaskHelper.getComponent(className);
			foundMethodDtos.add(task.info());
		} else { // Standardowa klasa
			Class<?> clazz = scheduledTaskHelper.findClass(className);
			List<Method> methods = Lists.newArrayList(clazz.getDeclaredMethods());
			foundMethodDtos.addAll(getMethodsInfo(methods));
		}

		return foundMethodDtos;
	}

	/**
	 * Rows are sorted by position before the call because the overload below checks consecutive
	 * positions against list order. Stored values are dropped, since only positions and types
	 * matter for method lookup.
	 */
	public Optional<ScheduledTaskMethodDto> findScheduledTaskMethod(final ScheduledTasksTable entity) throws NoClassLoaderFoundException, ClassNotFoundException {
		List<ScheduledTaskMethodParameter> methodParameters = entity
				.getScheduled_tasks_parameters()
				.stream()
				.sorted(Comparator.comparing(ScheduledTasksParametersTable::getParameter_position))
				.map(this::toMethodParameter)
				.collect(Collectors.toList());
		return findScheduledTaskMethod(entity.getClass_name(), entity.getMethod_name(), methodParameters);
	}

	private ScheduledTaskMethodParameter toMethodParameter(final ScheduledTasksParametersTable parameterEntity) {
		return new ScheduledTaskMethodParameter(parameterEntity.getParameter_position(), parameterEntity.getParameter_type());
	}

	/**
	 * Empty when the helper reports the class as unavailable; ofNullable also covers findClass
	 * returning null.
	 */
	public Optional<Class<?>> findScheduledTaskClass(final String className) throws NoClassLoaderFoundException, ClassNotFoundException {
		if (!scheduledTaskHelper.isAvailable(className)) {
			return Optional.empty();
		}
		return Optional.ofNullable(scheduledTaskHelper.findClass(className));
	}

	/**
	 * Checks run in this order: availability, component (which ignores the method name and
	 * parameters), consecutive positions, parameter class resolution, and finally exact method
	 * lookup. The list must already be ordered by position, because the later sort only affects
	 * the argument classes. For example, positions [0,1] pass, while [1,2] or [0,2] return empty.
	 */
	public Optional<ScheduledTaskMethodDto> findScheduledTaskMethod(final String className, final String methodName, final List<ScheduledTaskMethodParameter> methodParameters) throws NoClassLoaderFoundException, ClassNotFoundException {
		if (!scheduledTaskHelper.isAvailable(className)) {
			return Optional.empty();
		}
		if (scheduledTaskHelper.isComponent(className)) {
			ScheduledTask task = scheduledTaskHelper.getComponent(className);
			return Optional.of(task.info());
		}
		if (!hasConsecutiveParameters(methodParameters)) {
			return Optional.empty();
		}

		Class<?> clazz = scheduledTaskHelper.findClass(className);
		Class<?>[] taskMethodArgs;
		// A type that cannot be resolved is logged as a warning and gives an empty result; any
		// other failure is logged as an error and also gives an empty result.
		try {
			taskMethodArgs = methodParameters
					.stream()
					.sorted(Comparator.comparing(ScheduledTaskMethodParameter::getPosition))
					.map(methodParameter -> {
						try {
							return scheduledTaskHelper.getParameterClass(methodParameter.getType());
						} catch (NoClassLoaderFoundException | ClassNotFoundException e) {
							throw new ScheduledTaskParameterNotFoundException(String.format(
									"Failed to find parameter class %s for method %s in class %s",
									methodParameter.getType(), methodName, className), e);
						}
					})
					.toArray(Class[]::new);
		} catch (ScheduledTaskParameterNotFoundException e) {
			log.warn(e.getMessage());
			return Optional.empty();
		} catch (Exception e) {
			log.error("Failed to find parameter classes for method {} in class {}", methodName, className, e);
			return Optional.empty();
		}

		try {
			// getDeclaredMethod needs exact parameter types and finds only methods declared on
			// this class itself, so a missing match ends in the NoSuchMethodException branch.
			Method method = clazz.getDeclaredMethod(methodName, taskMethodArgs);
			if (!isMethodValidScheduledTask(method)) {
				return Optional.empty();
			}
			ScheduledTaskMethodDto methodDto = scheduledTaskMethodHelper.getMethodInfo(method);
			return Optional.of(methodDto);
		} catch (NoSuchMethodException e) {
			return Optional.empty();
		}
	}

	private List<ScheduledTaskMethodDto> getMethodsInfo(final List<Method> methods) {
		return methods
				.stream()
				.filter(this::isMethodValidScheduledTask)
				.map(scheduledTaskMethodHelper::getMethodInfo)
				.collect(Collectors.toCollection(ArrayList::new));
	}

	/**
	 * Names are compared only, so any overload sharing a name with a public method of
	 * AbstractAdvancedTask is rejected whatever its parameters.
	 */
	private boolean isMethodValidScheduledTask(final Method method) {
		Method[] taskMethods = AbstractAdvancedTask.class.getMethods();
		for (Method taskMethod : taskMethods) {
			if (method.getName().equals(taskMethod.getName())) {
				return false;
			}
			if (!Modifier.isPublic(method.getModifiers())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Position i must equal index i, so [0,1,2] passes and [0,2] fails at index 1; an empty list
	 * passes.
	 */
	private boolean hasConsecutiveParameters(final List<? extends ScheduledTaskMethodParameter> methodParameters) {
		for (int i = 0; i < methodParameters.size(); i++) {
			if (i != methodParameters.get(i).getPosition()) {
				return false;
			}
		}
		return true;
	}

}
