package com.valdador.pwfl.form.validator;

import com.talrarex.util.SharkFunctions;
import com.talrarex.util.classLoader.PlusClassLoader;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.component.Category;
import com.valdador.pwfl.component.ComponentDefinition;
import com.valdador.pwfl.component.ParameterDefinition;
import com.valdador.pwfl.component.Parameters;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.CustomParameter;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.component.declaration.ComponentDeclaration;
import com.valdador.pwfl.workflow.form.validator.ValidationContext;
import com.valdador.pwfl.workflow.form.validator.Validator;
import com.valdador.pwfl.workflow.form.validator.error.DefinedConfirmation;
import com.valdador.pwfl.workflow.variable.Variable;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * A form validator of its own class (a {@link CustomValdadorFormValidator}), which an activity's
 * VALIDATORS declaration names by its class name, as the validator component that the validator
 * evaluator runs. Its parameters are those declared, in their order (the names that its
 * {@link com.valdador.pwfl.form.stereotype.CustomValidator} annotation gives only describe them):
 * each a variable (its id and the form's value) or a text (the form's value of the variable of that
 * id; "null" where none is). It reads the form's values as texts (an empty one for no value, an
 * array's joined with ';'), and what it finds goes into the validation context.
 */
public class CustomValidatorComponent {

	private final CustomValdadorFormValidator validator;

	private CustomValidatorComponent(CustomValdadorFormValidator validator) {
		this.validator = validator;
	}

	/**
	 * A new validator component of the class that the declaration names; null where it names no
	 * form validator class.
	 */
	public static Validator forDeclaration(ComponentDeclaration declaration) {
		Class<?> clazz;
		try {
			clazz = new PlusClassLoader().forName(declaration.getId());
		} catch (ClassNotFoundException e) {
			return null;
		}
		if (!CustomValdadorFormValidator.class.isAssignableFrom(clazz)) {
			return null;
		}
		List<ParameterDefinition<?>> parameters = declaration.getParameters().keySet().stream()
				.map(name -> new ParameterDefinition<>(name, Types.VARIABLE)).collect(Collectors.toList());
		try {
			return new Validator(new ComponentDefinition(declaration.getId(), null, null, new Category[0], parameters),
					CustomValidatorComponent.class.getMethod("validate", Parameters.class, ActivityContextMap.class, String.class),
					new CustomValidatorComponent((CustomValdadorFormValidator) clazz.getDeclaredConstructor().newInstance()));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Could not create the form validator " + declaration.getId(), e);
		}
	}

	/**
	 * Runs the validator on the activity's form, as the user of the current context submits it by the
	 * action.
	 */
	public void validate(Parameters parameters, ActivityContextMap contextMap, String actionName) {
		Map<String, String> values = new HashMap<>();
		contextMap.getVariables().forEach((id, variable) -> values.put(id, text(variable.getValue())));
		CustomParameter[] customParameters = new CustomParameter[parameters.size()];
		for (int i = 0; i < customParameters.length; i++) {
			Object value = parameters.getArgument(i).get();
			String id = value instanceof Variable ? ((Variable) value).getId() : value == null ? null : value.toString();
			customParameters[i] = new CustomParameter(id, String.valueOf(values.get(id)));
		}
		String processId = contextMap.getProcessId();
		String activityId = contextMap.getActivityId();
		String[] definitionIds = TransactionWrapper.get().doInSharkTransaction(st -> new String[] {
				SharkFunctions.getProcessDefId(st, processId), SharkFunctions.getActivityDefId(st, processId, activityId) });
		String userName = UserContext.isActive() ? UserContext.current().getUser().getUserName() : null;
		ValidationErrors errors = new ValidationErrors();
		validator.validate(new CustomActivityForm(processId, definitionIds[0], activityId, definitionIds[1], actionName, userName,
				values), errors, customParameters);

		ValidationContext context = ValidationContext.current();
		errors.getGlobalErrors().forEach(context.getValidationErrors()::add);
		errors.getFieldErrors().forEach(error -> context.getValidationErrors().add(error.getMessage()));
		errors.getConfirmations().forEach(message -> context.getValidationErrors().getConfirmations()
				.add(new DefinedConfirmation(message, context.getConfirmation().getTitle())));
	}

	private static String text(Object value) {
		if (value instanceof Object[]) {
			return Arrays.stream((Object[]) value).map(element -> element == null ? "" : element.toString())
					.collect(Collectors.joining(";"));
		}
		return value == null ? "" : value.toString();
	}
}
