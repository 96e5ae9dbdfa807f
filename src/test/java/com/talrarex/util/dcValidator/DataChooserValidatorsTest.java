/*
 * Checks how the data chooser validators judge a chosen form value, using a Spring context built
 * by hand. start() registers the function, component and chooser beans. It answers the translator,
 * variable-factory and system-properties interfaces with reflective proxies, and after refresh it
 * registers Cities as a chooser. Each validator is loaded by class name through PlusClassLoader
 * and built from one DataChooserToValidate, so the tests rely on a public constructor that takes
 * that single argument. Rows and invalid values go into DataChooserCache.get() by chooser name,
 * activity and criteria, so each test keeps to its own activity id.
 */
package com.talrarex.util.dcValidator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.util.classLoader.PlusClassLoader;
import com.talrarex.enhydra.shark.transaction.DODSExtendedTransactionFactory;
import com.talrarex.util.dcValidator.CacheValidator.DataChooserCache;
import com.valdador.pwfl.transaction.SharkTransactionConfig;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemPropertiesBean;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.component.ComponentSource;
import com.valdador.pwfl.component.SimpleComponentDiscovery;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.component.support.BeanInstanceFactory;
import com.valdador.pwfl.core.function.FunctionFactory;
import com.valdador.pwfl.core.function.FunctionListener;
import com.valdador.pwfl.core.function.FunctionRegistryImpl;
import com.valdador.pwfl.translation.EmptyTranslator;
import com.valdador.pwfl.translation.TranslatorRegistry;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.component.ComponentQueryData;
import com.valdador.pwfl.workflow.component.WorkflowComponentFactory;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistryImpl;
import com.valdador.pwfl.workflow.form.datachooser.BuilderDataChooserDefinitionStyle;
import com.valdador.pwfl.workflow.form.datachooser.DataChooserDefinitionBuilder;
import com.valdador.pwfl.workflow.form.datachooser.DataChooserEvaluator;
import com.valdador.pwfl.workflow.form.datachooser.DataChooserResult;
import com.valdador.pwfl.workflow.variable.ImmutableVariable;
import com.valdador.pwfl.workflow.variable.Variable;
import com.valdador.pwfl.workflow.variable.VariableFactory;
import com.valdador.pwfl.workflow.component.declaration.ArrayParameterDeclaration;
import com.valdador.pwfl.workflow.component.declaration.FunctionDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ParameterValue;
import com.valdador.pwfl.workflow.component.declaration.SingleParameterDeclaration;
import com.valdador.pwfl.workflow.form.datachooser.declaration.DataChooserDeclaration;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import org.enhydra.shark.Shark;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The data chooser validators that check a form's values against the rows that the chooser gave
 * before, reached by class name as the program reaches validators.
 */
class DataChooserValidatorsTest {

	/**
	 * Built in start() and closed in stop(); the registered-chooser test also takes its
	 * DataChooserEvaluator from it to turn a declaration into parameters.
	 */
	private static AnnotationConfigApplicationContext context;
	/**
	 * The nanoTime suffix gives this run its own activity id, so the cache entries stored here do
	 * not meet entries stored under any other activity.
	 */
	private static final String ACTIVITY = "act_" + System.nanoTime();

	/** A registered chooser: the cities of the country that its parameter names, by the typed text. */
	@com.valdador.pwfl.workflow.form.datachooser.annotation.DataChooser
	public static class Cities {

		/**
		 * The definition gives the chooser the id "i29-cities", which the registered-chooser
		 * test's declaration names, and one string parameter "country".
		 */
		@Define
		public void definition(DataChooserDefinitionBuilder builder) {
			builder.id("i29-cities").name("cities").parameter().id("country").type(Types.STRING).create();
		}

		/**
		 * Splits each fixed "name;country;id" row and keeps it only when its country equals the
		 * parameter and its name starts with the typed query; each kept row becomes a map of city
		 * and id. For country NO and query "B", only Bergen with id 2 is kept, and Brest never is.
		 */
		public void data(ComponentQueryData query, DataChooserResult result, @Param("country") String country, ActivityContextMap context) {
			result.setData(Stream.of("Oslo;NO;1", "Bergen;NO;2", "Brest;FR;3").map(row -> row.split(";"))
					.filter(row -> row[1].equals(country) && row[0].startsWith(query.getQuery()))
					.map(row -> Map.<String, Object>of("city", row[0], "id", row[2])).toList());
		}
	}

	@BeforeAll
	static void start() {
		context = new AnnotationConfigApplicationContext();
		// Only classes are registered here; nothing is instantiated until refresh().
		context.register(SpringContext.class, FunctionFactory.class, FunctionRegistryImpl.class, WorkflowComponentFactory.class,
				WorkflowComponentRegistryImpl.class, BuilderDataChooserDefinitionStyle.class, DataChooserEvaluator.class, SharkTransactionConfig.class);
		// forClass always gives EmptyTranslator.INSTANCE and every other method gives null, except
		// hashCode. A proxy that returns null from a method with an int result throws
		// NullPointerException, so hashCode answers 0.
		context.registerBean(TranslatorRegistry.class, () -> (TranslatorRegistry) Proxy.newProxyInstance(TranslatorRegistry.class.getClassLoader(),
				new Class<?>[] { TranslatorRegistry.class }, (proxy, method, args) -> method.getName().equals("forClass") ? EmptyTranslator.INSTANCE
						: method.getName().equals("hashCode") ? 0 : null));
		// The no-op listener fills the FunctionListener dependency.
		context.registerBean(FunctionListener.class, () -> FunctionListener.NO_OP);
		// Only hashCode is answered; every factory method returns null, and the tests build their
		// variables directly as ImmutableVariable.
		context.registerBean(VariableFactory.class, () -> (VariableFactory) Proxy.newProxyInstance(VariableFactory.class.getClassLoader(),
				new Class<?>[] { VariableFactory.class }, (proxy, method, args) -> method.getName().equals("hashCode") ? 0 : null));
		// the system parameters at their defined defaults (the cache's size and expiry)
		context.registerBean(SystemPropertiesBean.class, () -> (SystemPropertiesBean) Proxy.newProxyInstance(
				SystemPropertiesBean.class.getClassLoader(), new Class<?>[] { SystemPropertiesBean.class },
				(proxy, method, args) -> args != null && args[0] instanceof DefinedSystemParameter parameter ? parameter.getDefaultValue() : method.getName().equals("hashCode") ? 0 : null));
		// The registry and evaluator beans used below exist only after refresh.
		context.refresh();
		// Cities is discovered by its class name, and BeanInstanceFactory creates its instance
		// from this context.
		context.getBean(WorkflowComponentRegistry.class).registerComponents(new SimpleComponentDiscovery(List.of(Cities.class.getName())),
				new BeanInstanceFactory(context), new ComponentSource("test", "Test"));
	}

	@AfterAll
	static void stop() {
		// Releases the context's beans after the class's last test.
		context.close();
	}

	/**
	 * Builds a chooser named "client" whose value is matched against the rows' "id" and whose city
	 * mapping carries the given city, with criteria region=north and client=typed. It then
	 * instantiates the named validator and returns its verdict.
	 */
	private static boolean validate(String validator, String value, String city) throws Exception {
		DataChooserToValidate chooser = DataChooserToValidate.builder().name("client").processId("proc").activityId(ACTIVITY)
				.value(value).rootMapping("id").criteria(Map.of("region", "north", "client", "typed"))
				.mappings(Map.of("city", new Mapping("city", city, "city"))).build();
		return ((AbstractDCValidator) new PlusClassLoader().forName(validator).getConstructor(DataChooserToValidate.class)
				.newInstance(chooser)).validate();
	}

	@Test
	void formValuesAreCheckedAgainstTheRowsTheChooserGaveAndTheOnesFoundInvalid() throws Exception {
		String cache = "com.talrarex.util.dcValidator.CacheValidator.CacheValidator";
		String invalid = "com.talrarex.util.dcValidator.CacheValidator.InvalidValuesCacheValidator";
		// Nothing is cached yet for this activity, so even a value that a later put makes valid is
		// rejected.
		assertFalse(validate(cache, "7", "Oslo"));

		// the chooser's own criterion is left out of the key
		DataChooserCache.get().put("client", ACTIVITY, Map.of("region", "north", "client", "other"), Map.of(),
				List.of(Map.of("id", "7", "city", "Oslo"), Map.of("id", "8", "city", "Bergen")));
		// Row 7's city is Oslo, so both the root value and the city mapping match; with Bergen,
		// the next check fails because the mapped city must match the same row.
		assertTrue(validate(cache, "7", "Oslo"));
		assertFalse(validate(cache, "7", "Bergen"));

		// Nothing has been marked invalid yet, so this validator accepts.
		assertTrue(validate(invalid, "9", "Tromso"));
		// The invalid row is stored under criteria holding only region, again without the
		// chooser's own "client" entry.
		DataChooserCache.get().putToInvalidValues("client", ACTIVITY, Map.of("region", "north"), Map.of(), Map.of("id", "9", "city", "Tromso"));
		assertFalse(validate(invalid, "9", "Tromso"));
		// Invalidating by activity drops the invalid rows, so the same value passes again.
		DataChooserCache.get().invalidateInvalidValuesCache(ACTIVITY);
		assertTrue(validate(invalid, "9", "Tromso"));
	}

	@Test
	void theCriteriaOfAChooserAreTheVariablesItsParametersRead() {
		DataChooserDeclaration declaration = new DataChooserDeclaration("clients");
		FunctionDeclaration concat = new FunctionDeclaration("concat");
		concat.addParameter(new SingleParameterDeclaration(new ParameterValue(Types.VARIABLE, "region")));
		concat.addParameter(new SingleParameterDeclaration(new ParameterValue(Types.STRING, "-")));
		// The query parameter is a function, so the collection must look inside its parameters to
		// find the variable region.
		declaration.changeParameter("query", new SingleParameterDeclaration(new ParameterValue(Types.FUNCTION, concat)));
		ArrayParameterDeclaration columns = new ArrayParameterDeclaration();
		columns.addValue(new ParameterValue(Types.VARIABLE, "amounts", true));
		columns.addValue(new ParameterValue(Types.VARIABLE, "region"));
		declaration.changeParameter("columns", columns);

		// region appears once although both the query and the columns read it, in the order first
		// read; the value built with the extra true flag comes out as "#amounts".
		assertEquals(List.of("region", "#amounts"), declaration.collectVariablesUsedInParameters());
	}

	/**
	 * Same as the other validate, but the caller builds the whole chooser.
	 */
	private static boolean validate(String validator, DataChooserToValidate chooser) throws Exception {
		return ((AbstractDCValidator) new PlusClassLoader().forName(validator).getConstructor(DataChooserToValidate.class)
				.newInstance(chooser)).validate();
	}

	@Test
	void theForceValidatorRunsAnOldChooserByItsClass() throws Exception {
		String activity = ACTIVITY + "-force";
		// A chooser with no declaration, only a servlet class name. Its criteria carry the value
		// under the root mapping's name.
		java.util.function.Function<String, DataChooserToValidate> method = value -> DataChooserToValidate.builder().name("metoda_platnosci")
				.processId("proc").activityId(activity).value(value).rootMapping("metoda_platnosci")
				.servlet("com.valdador.pwfl.client.processes.kwalifikacjazmianakontrahentow.datachoosers.GetPaymentMethods")
				.criteria(new java.util.HashMap<>(Map.of("metoda_platnosci", value))).build();
		// The force validator runs that class for these criteria; "Cash" is among the rows it
		// gives and "Cheque" is not.
		assertTrue(validate("com.talrarex.util.dcValidator.ForceValidator", method.apply("Cash")));
		assertFalse(validate("com.talrarex.util.dcValidator.ForceValidator", method.apply("Cheque")));
	}

	@Test
	void theForceValidatorRunsARegisteredChooserWithItsParametersAndCachesItsRows() throws Exception {
		String activity = ACTIVITY + "-registered";
		DataChooserDeclaration declaration = new DataChooserDeclaration("i29-cities");
		declaration.changeParameter("country", new SingleParameterDeclaration(new ParameterValue(Types.VARIABLE, "land")));
		Map<String, Variable> variables = Map.of("land", new ImmutableVariable("land", "land", Types.STRING, Types.STRING, "NO"));
		// getParameters resolves the declaration's country parameter from the variable land, so
		// the chooser runs with country NO.
		var parameters = context.getBean(DataChooserEvaluator.class).getParameters(declaration, variables);
		// Builds a chooser whose root value is matched against the row's city and whose id mapping
		// carries the expected row id. It also holds the declaration, the Cities class as servlet,
		// and the resolved parameters.
		java.util.function.BiFunction<String, String, DataChooserToValidate> city = (value, id) -> DataChooserToValidate.builder()
				.name("city").processId("proc").activityId(activity).value(value).rootMapping("city")
				.mappings(Map.of("id", new Mapping("id", id, "city_id"))).componentDeclaration(declaration).servlet(Cities.class.getName())
				.activityContextMap(new ActivityContextMap("proc", activity, variables)).parameters(parameters).build();
		String cache = "com.talrarex.util.dcValidator.CacheValidator.CacheValidator";
		// No run has cached rows under this activity yet, so the cache validator fails.
		assertFalse(validate(cache, city.apply("Bergen", "2")));
		// The force validator runs Cities with country NO, and Bergen with id 2 is one of its
		// rows.
		assertTrue(validate("com.talrarex.util.dcValidator.ForceValidator", city.apply("Bergen", "2")));
		// the rows are cached under the chooser's parameters
		assertTrue(validate(cache, city.apply("Bergen", "2")));
		// Bergen's row has id 2, so id 3 fails.
		assertFalse(validate("com.talrarex.util.dcValidator.ForceValidator", city.apply("Bergen", "3")));
		// Brest is FR and is filtered out by the country parameter, so it fails even with its own
		// id 3.
		assertFalse(validate("com.talrarex.util.dcValidator.ForceValidator", city.apply("Brest", "3")));
	}

	@Test
	void theHistoryValidatorFindsNothingToCompareWithoutTheFormsActivity() throws Exception {
		Properties settings = new Properties();
		settings.setProperty("TransactionManagerClassName", DODSExtendedTransactionFactory.class.getName());
		// The Shark engine is configured with the DODS extended transaction factory as its
		// transaction manager class before the history validator runs.
		Shark.configure(settings);
		// The chooser has no activityId, so there is no activity history to compare with, and the
		// validator returns false.
		assertFalse(validate("com.talrarex.util.dcValidator.HistoryValidator", DataChooserToValidate.builder().name("client")
				.processId("proc").value("7").rootMapping("id").build()));
	}
}
