package com.talrarex.util.dcValidator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.util.classLoader.PlusClassLoader;
import com.talrarex.util.dcValidator.CacheValidator.DataChooserCache;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemPropertiesBean;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.component.declaration.ArrayParameterDeclaration;
import com.valdador.pwfl.workflow.component.declaration.FunctionDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ParameterValue;
import com.valdador.pwfl.workflow.component.declaration.SingleParameterDeclaration;
import com.valdador.pwfl.workflow.form.datachooser.declaration.DataChooserDeclaration;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The data chooser validators that check a form's values against the rows that the chooser gave
 * before, reached by class name as the program reaches validators.
 */
class DataChooserValidatorsTest {

	private static AnnotationConfigApplicationContext context;
	private static final String ACTIVITY = "act_" + System.nanoTime();

	@BeforeAll
	static void start() {
		context = new AnnotationConfigApplicationContext();
		context.register(SpringContext.class);
		// the system parameters at their defined defaults (the cache's size and expiry)
		context.registerBean(SystemPropertiesBean.class, () -> (SystemPropertiesBean) Proxy.newProxyInstance(
				SystemPropertiesBean.class.getClassLoader(), new Class<?>[] { SystemPropertiesBean.class },
				(proxy, method, args) -> args != null && args[0] instanceof DefinedSystemParameter parameter ? parameter.getDefaultValue() : method.getName().equals("hashCode") ? 0 : null));
		context.refresh();
	}

	@AfterAll
	static void stop() {
		context.close();
	}

	private static boolean validate(String validator, String value, String city) throws Exception {
		DataChooserToValidate chooser = DataChooserToValidate.builder().name("client").processId("proc").activityId(ACTIVITY)
				.value(value).rootMapping("id").criteria(Map.of("region", "north", "client", "typed"))
				.mappings(Map.of("city", new Mapping("city", city))).build();
		return ((AbstractDCValidator) new PlusClassLoader().forName(validator).getConstructor(DataChooserToValidate.class)
				.newInstance(chooser)).validate();
	}

	@Test
	void formValuesAreCheckedAgainstTheRowsTheChooserGaveAndTheOnesFoundInvalid() throws Exception {
		String cache = "com.talrarex.util.dcValidator.CacheValidator.CacheValidator";
		String invalid = "com.talrarex.util.dcValidator.CacheValidator.InvalidValuesCacheValidator";
		assertFalse(validate(cache, "7", "Oslo"));

		// the chooser's own criterion is left out of the key
		DataChooserCache.get().put("client", ACTIVITY, Map.of("region", "north", "client", "other"), Map.of(),
				List.of(Map.of("id", "7", "city", "Oslo"), Map.of("id", "8", "city", "Bergen")));
		assertTrue(validate(cache, "7", "Oslo"));
		assertFalse(validate(cache, "7", "Bergen"));

		assertTrue(validate(invalid, "9", "Tromso"));
		DataChooserCache.get().putToInvalidValues("client", ACTIVITY, Map.of("region", "north"), Map.of(), Map.of("id", "9", "city", "Tromso"));
		assertFalse(validate(invalid, "9", "Tromso"));
		DataChooserCache.get().invalidateInvalidValuesCache(ACTIVITY);
		assertTrue(validate(invalid, "9", "Tromso"));
	}

	@Test
	void theCriteriaOfAChooserAreTheVariablesItsParametersRead() {
		DataChooserDeclaration declaration = new DataChooserDeclaration("clients");
		FunctionDeclaration concat = new FunctionDeclaration("concat");
		concat.addParameter(new SingleParameterDeclaration(new ParameterValue(Types.VARIABLE, "region")));
		concat.addParameter(new SingleParameterDeclaration(new ParameterValue(Types.STRING, "-")));
		declaration.changeParameter("query", new SingleParameterDeclaration(new ParameterValue(Types.FUNCTION, concat)));
		ArrayParameterDeclaration columns = new ArrayParameterDeclaration();
		columns.addValue(new ParameterValue(Types.VARIABLE, "amounts", true));
		columns.addValue(new ParameterValue(Types.VARIABLE, "region"));
		declaration.changeParameter("columns", columns);

		assertEquals(List.of("region", "#amounts"), declaration.collectVariablesUsedInParameters());
	}
}
