package com.talrarex.util.scheduledTasks;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.talrarex.database.scheduledTasks.ScheduledTasksParametersTable;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.servlet.scheduledTasks.dto.ScheduledTaskDTO;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTask;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskMethodDto;
import com.valdador.pwfl.administration.scheduledtask.service.ScheduledTaskHelper;
import com.valdador.pwfl.administration.scheduledtask.service.ScheduledTaskMethodHelper;
import com.valdador.pwfl.reflection.PluginClassLoaderRegistry;
import com.valdador.pwfl.util.SpringContext;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.util.List;

import org.springframework.core.convert.ConversionException;
import org.springframework.core.convert.support.DefaultConversionService;

/**
 * What the scheduled tasks' administration servlets ask of a task's class: whether it is a
 * registered component, its methods' descriptions and annotations, and its parameters' values. A
 * component's parameter is stored as {"id": its id, "value": its value}.
 */
public class ScheduledTasksUtils {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private static final DefaultConversionService CONVERSION = new DefaultConversionService();

	private static ScheduledTaskHelper helper() {
		return SpringContext.getBean(ScheduledTaskHelper.class);
	}

	public static boolean isComponent(ScheduledTasksTable task) {
		return isComponent(task.getClass_name());
	}

	public static boolean isComponent(String className) {
		return helper().isComponent(className);
	}

	public static ScheduledTask getComponent(String className) {
		return helper().getComponent(className);
	}

	public static PluginClassLoaderRegistry getClassLoaderService() {
		return SpringContext.getBean(PluginClassLoaderRegistry.class);
	}

	public static ScheduledTaskMethodDto getMethodInfo(Method method) {
		return SpringContext.getBean(ScheduledTaskMethodHelper.class).getMethodInfo(method);
	}

	/**
	 * The flags of the @AdvancedTask annotation of the method that the task runs (found by its
	 * parameters' types); none where the class or the method is not here.
	 */
	public static void fillTaskAnnotations(ScheduledTaskDTO dto, List<ScheduledTasksParametersTable> parameters) {
		try {
			Class<?>[] types = new Class<?>[parameters.size()];
			List<ScheduledTasksParametersTable> sorted = parameters.stream().sorted().toList();
			for (int i = 0; i < types.length; i++) {
				types[i] = helper().getParameterClass(sorted.get(i).getParameter_type());
			}
			AdvancedTask annotation = helper().findClass(dto.getClassName()).getMethod(dto.getMethodName(), types).getAnnotation(AdvancedTask.class);
			dto.setAdvancedTask(annotation != null);
			dto.setCancelable(annotation != null && annotation.cancelable());
		} catch (ClassNotFoundException | NoSuchMethodException | LinkageError e) {
			dto.setAdvancedTask(false);
			dto.setCancelable(false);
		}
	}

	/**
	 * Whether the parameter stands and the value converts to its type.
	 */
	public static boolean validateParam(ScheduledTasksParametersTable parameter, String value) {
		if (parameter == null) {
			return false;
		}
		try {
			CONVERSION.convert(value, helper().getParameterClass(parameter.getParameter_type()));
			return true;
		} catch (ClassNotFoundException | ConversionException e) {
			return false;
		}
	}

	public static String createSingleJsonValue(String componentParameterId, String value) {
		ObjectNode node = MAPPER.createObjectNode();
		node.put("id", componentParameterId);
		node.put("value", value);
		return node.toString();
	}

	/**
	 * A component's parameters come from the fields of its form, in their order, each with its
	 * componentParameterId: each parameter's value is stored with its field's id.
	 */
	public static void replaceWithJsonValues(List<ScheduledTasksParametersTable> parameters, String params) {
		try {
			JsonNode fields = MAPPER.readTree(params);
			for (int i = 0; i < parameters.size(); i++) {
				ScheduledTasksParametersTable parameter = parameters.get(i);
				parameter.setParameter_value(createSingleJsonValue(fields.get(i).get("componentParameterId").asText(), parameter.getParameter_value()));
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private ScheduledTasksUtils() {
	}
}
