/*
 * Registers one data source type, the nested annotated class, in the workflow component registry
 * of a Spring context. The context is built from the database context, the data source beans and
 * the guava cache package. A standalone MockMvc then drives the controller and reads its JSON. The
 * type's instances count their executions in runs and collect saved rows in inserted, which is how
 * the tests observe caching and inserts. Each test uses random ids and deletes its declarations at
 * the end, and the refusal test calls the service directly.
 */
package com.valdador.pwfl.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.component.ComponentSource;
import com.valdador.pwfl.component.SimpleComponentDiscovery;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.component.support.BeanInstanceFactory;
import com.valdador.pwfl.core.function.FunctionFactory;
import com.valdador.pwfl.core.function.FunctionListener;
import com.valdador.pwfl.core.function.FunctionRegistryImpl;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.datasource.rest.DataSourceController;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.translation.EmptyTranslator;
import com.valdador.pwfl.translation.TranslatorRegistry;
import com.valdador.pwfl.workflow.component.WorkflowComponentFactory;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistryImpl;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.ImportResource;
import org.springframework.context.support.StaticMessageSource;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * Data source declarations through the dispatcher's controller, over a data source type that the
 * registry holds: stored, listed, read, run (paged, cached, semicolons replaced), tried out
 * without being stored, exported and imported; and the rules that refuse a declaration.
 */
class DataSourceControllerTest {

	/**
	 * Both are static because the instances that write to them are built by the component
	 * framework, not by the tests. Tests compare against a value read first, or clear the list
	 * before use.
	 */
	static final List<Map<String, Object>> inserted = new ArrayList<>();
	static int runs;

	/**
	 * Rows "key;value" separated by "|", those whose key starts with the "prefix" parameter.
	 */
	@com.valdador.pwfl.datasource.annotation.DataSource
	public static class RowsDataSource {

		/**
		 * Declares the type's id, its READ and INSERT operations, its category and one string
		 * parameter, "rows", that declarations fill in.
		 */
		@Define
		public void definition(DataSourceDefinitionBuilder builder) {
			builder.id("h6test-rows").name("Rows").description("rows of a text")
					.operations(DataSourceOperation.READ, DataSourceOperation.INSERT)
					.category(() -> "Tests")
					.parameter().id("rows").type(Types.STRING).create();
		}

		/**
		 * Called with the declared "rows" value. Each row map carries the row text and the name of
		 * the operation taken from the context. Pagination is not used here, so the paging seen in
		 * the tests happens outside this method.
		 */
		public AbstractDataSourceInstance datasource(@Param("rows") String rows, DataSourceContext context) {
			return new AbstractDataSourceInstance() {
				@Override
				public CountedResult<Map<String, Object>> execute(Map<String, String> parameters, Pagination pagination) {
					runs++;
					// With null parameters or no prefix, every row is kept.
					String prefix = parameters == null ? null : parameters.get("prefix");
					// For example, rows "a;1|b;2|ab;3" with prefix "a" keep "a;1" and "ab;3".
					List<Map<String, Object>> data = Arrays.stream(rows.split("\\|"))
							.filter(row -> prefix == null || row.startsWith(prefix))
							.map(row -> Map.<String, Object>of("row", row, "operation", context.getOperation().name()))
							.collect(Collectors.toList());
					return new CountedResult<>(data.size(), data);
				}

				@Override
				public void save(Map<String, Object> data) {
					inserted.add(data);
				}

				@Override
				public Set<DataSourceParameter> getInputParameters() {
					return Set.of(new DataSourceParameter("prefix", "Prefix", "string"));
				}

				@Override
				public Set<DataSourceParameter> getOutputParameters() {
					return Set.of(new DataSourceParameter("row", "Row", "string"));
				}
			};
		}
	}

	@Configuration
	@EnableTransactionManagement
	@ImportResource("classpath:database-context.xml")
	@ComponentScan("com.valdador.pwfl.cache.guava")
	@Import({ FunctionFactory.class, FunctionRegistryImpl.class, WorkflowComponentFactory.class, WorkflowComponentRegistryImpl.class,
			BuilderDataSourceDefinitionStyle.class, DataSourceEvaluatorImpl.class, DataSourceServiceImpl.class,
			DataSourceCategoryServiceImpl.class, com.valdador.pwfl.datasource.dao.DataSourceDeclarationDaoImpl.class,
			com.valdador.pwfl.datasource.dao.DataSourceCategoryDaoImpl.class, com.valdador.pwfl.datasource.declaration.DataSourceReader.class,
			TemporaryDataSourceExecutor.class, DataSourceController.class, MessageHelperBean.class })
	static class Context {

		@Bean
		public TranslatorRegistry translatorRegistry() {
			// A JDK proxy that answers forClass with the empty translator and returns null for
			// every other method name. equals and hashCode use identity, so the proxy works in
			// hash-based collections.
			return (TranslatorRegistry) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { TranslatorRegistry.class }, (proxy, method, args) -> switch (method.getName()) {
						case "forClass" -> EmptyTranslator.INSTANCE;
						case "hashCode" -> System.identityHashCode(proxy);
						case "equals" -> proxy == args[0];
						default -> null;
					});
		}

		@Bean
		public FunctionListener functionListener() {
			return FunctionListener.NO_OP;
		}

		@Bean
		public StaticMessageSource messageSource() {
			return new StaticMessageSource();
		}
	}

	private static AnnotationConfigApplicationContext context;
	private static MockMvc mvc;
	private static final ObjectMapper json = new ObjectMapper();

	@BeforeAll
	static void register() {
		context = new AnnotationConfigApplicationContext(Context.class);
		// Registered after the context has refreshed, so the type is in the registry before the
		// controller is first called.
		context.getBean(WorkflowComponentRegistry.class).registerComponents(new SimpleComponentDiscovery(List.of(RowsDataSource.class.getName())),
				new BeanInstanceFactory(context), new ComponentSource("test", "Test"));
		// Standalone setup wires only this controller, without any web application configuration.
		mvc = MockMvcBuilders.standaloneSetup(context.getBean(DataSourceController.class)).build();
	}

	@AfterAll
	static void close() {
		context.close();
	}

	private static JsonNode call(MockHttpServletRequestBuilder request) throws Exception {
		// Parses the body whatever the status, so tests read failures from the success field.
		return json.readTree(mvc.perform(request.accept(MediaType.APPLICATION_JSON)).andReturn().getResponse().getContentAsString());
	}

	private static JsonNode imported(MockMultipartFile file) throws Exception {
		return json.readTree(mvc.perform(multipart("/datasources/declarations/import").file(file)).andReturn().getResponse().getContentAsString());
	}

	/**
	 * The form JSON for creating a declaration: the READ operation, "," to replace semicolons, and
	 * "rows" as a plain string. Values are pasted in unescaped, so ids and rows must hold no
	 * quotes.
	 */
	private static String declaration(String id, String type, String rows) {
		return "{\"id\":\"" + id + "\",\"type\":\"" + type + "\",\"name\":\"" + id + "\",\"description\":\"d\",\"operation\":\"READ\","
				+ "\"replaceSemicolonsChar\":\",\",\"parameters\":{\"rows\":{\"type\":\"string\",\"value\":\"" + rows + "\"}}}";
	}

	@Test
	void aDeclaredDataSourceIsStoredListedAndRun() throws Exception {
		String id = "h6ds" + UUID.randomUUID().toString().replace("-", "");
		// The first create succeeds. The same id again is refused, and so is a new id with a type
		// the registry does not hold.
		assertTrue(call(post("/datasources/declaration/create").param("form", declaration(id, "h6test-rows", "a;1|b;2|ab;3"))).path("success").asBoolean());
		assertFalse(call(post("/datasources/declaration/create").param("form", declaration(id, "h6test-rows", "x"))).path("success").asBoolean());
		assertFalse(call(post("/datasources/declaration/create").param("form", declaration(id + "x", "h6test-none", "x"))).path("success").asBoolean());

		// The upper-cased id still matches, so the search ignores case. The insert filter still
		// lists the declaration although its own operation is READ, since the type offers INSERT.
		JsonNode listed = call(get("/datasources").param("query", id.toUpperCase()).param("operations", "insert"));
		assertEquals(1, listed.path("total").asInt());
		assertEquals("a;1|b;2|ab;3", listed.path("data").get(0).path("parameters").path("rows").path("value").asText());
		assertEquals("prefix", call(get("/datasources/" + id)).path("inputParameters").get(0).path("id").asText());
		assertTrue(call(get("/datasources/tree")).findValuesAsText("name").contains(id));

		DataSourceInstance instance = context.getBean(DataSourceService.class).getDataSource(id);
		// Prefix "a" keeps "a;1" and "ab;3", so the total is 2. The page of one row from position
		// 1 holds "ab;3", with ";" turned into "," and READ as the declaration's operation.
		CountedResult<Map<String, Object>> page = instance.execute(Map.of("prefix", "a"), Pagination.create(null, 1, 1));
		assertEquals(2, page.getTotal());
		assertEquals(List.of(Map.of("row", "ab,3", "operation", "READ")), page.getData());
		// An unknown id gives null, not an exception.
		assertNull(context.getBean(DataSourceService.class).getDataSource(id + "-missing"));

		call(delete("/datasources/declaration/" + id));
		assertNull(context.getBean(DataSourceService.class).getDeclaration(id));
	}

	@Test
	void aParameterBoundToAVariableIsStoredAndListed() throws Exception {
		String id = "h6ds" + UUID.randomUUID().toString().replace("-", "");
		// Only the parameter's type changes to variable; its value is then the variable's name and
		// is stored as given.
		String form = declaration(id, "h6test-rows", "rowsVariable").replace("{\"type\":\"string\"", "{\"type\":\"variable\"");
		assertTrue(call(post("/datasources/declaration/create").param("form", form)).path("success").asBoolean());
		JsonNode listed = call(get("/datasources").param("query", id.toUpperCase()));
		assertEquals("variable", listed.path("data").get(0).path("parameters").path("rows").path("type").asText());
		assertEquals("rowsVariable", listed.path("data").get(0).path("parameters").path("rows").path("value").asText());
		call(delete("/datasources/declaration/" + id));
	}

	@Test
	void aCachedDeclarationRunsOncePerParameters() {
		DataSourceService service = context.getBean(DataSourceService.class);
		String id = "h6ds" + UUID.randomUUID().toString().replace("-", "");
		// Caching is on with a delay of 60 seconds, and the declaration is added through the
		// service without the controller.
		service.addDeclaration(com.valdador.pwfl.datasource.dao.DataSourceDeclaration.builder().id(id).type("h6test-rows")
				.operation(DataSourceOperation.READ).allowCache(true).cacheExpirationDelaySec(60L)
				.parameters(new LinkedHashMap<>(Map.of("rows", new com.valdador.pwfl.workflow.component.declaration.SingleParameterDeclaration(
						new com.valdador.pwfl.workflow.component.declaration.ParameterValue(Types.STRING, "a;1|b;2"))))).build());
		// Two pages with the same empty parameters run the type once, because the second is served
		// from the cache and paged there. A new prefix is a different key and runs it again, so
		// runs rises by 2 in all.
		int before = runs;
		assertEquals(2, service.getDataSource(id).execute(Map.of(), Pagination.create(null, 0, 1)).getTotal());
		assertEquals(1, service.getDataSource(id).execute(Map.of(), Pagination.create(null, 1, 1)).getData().size());
		assertEquals(before + 1, runs);
		service.getDataSource(id).execute(Map.of("prefix", "b"), null);
		assertEquals(before + 2, runs);
		service.removeDeclaration(service.getDeclaration(id));
	}

	@Test
	void aDeclarationIsTriedOutWithoutBeingStored() throws Exception {
		// The declaration is kept only under the generated uuid. The response lists the type's
		// READ and INSERT, not just the declaration's own operation.
		JsonNode created = call(post("/datasources/temporary/create").param("form", declaration("h6try", "h6test-rows", "a;1|b;2")));
		String uuid = created.path("entity").path("uuid").asText();
		assertEquals("[\"READ\",\"INSERT\"]", created.path("entity").path("dataSource").path("declaration").path("operations").toString());

		// The read runs the type with prefix b and keeps the result under the uuid. The data call
		// then pages it: one row, "b;2" shown as "b,2".
		assertTrue(call(post("/datasources/temporary/" + uuid + "/read").contentType(MediaType.APPLICATION_FORM_URLENCODED).content("prefix=b")).path("success").asBoolean());
		JsonNode data = call(get("/datasources/temporary/" + uuid + "/data").param("start", "0").param("limit", "10"));
		assertEquals("b,2", data.path("data").get(0).path("row").asText());
		assertEquals(1, data.path("total").asInt());
		inserted.clear();
		// The form fields become the saved map as sent, so "c;3" keeps its semicolon. inserted is
		// cleared first because the list is static.
		assertTrue(call(post("/datasources/temporary/" + uuid + "/insert").contentType(MediaType.APPLICATION_FORM_URLENCODED).content("row=c;3")).path("success").asBoolean());
		assertEquals(List.of(Map.of("row", "c;3")), inserted);

		// Once removed, both the data call and the read on the uuid report failure.
		call(delete("/datasources/temporary/" + uuid + "/remove"));
		assertFalse(call(get("/datasources/temporary/" + uuid + "/data").param("start", "0").param("limit", "10")).path("success").asBoolean());
		assertFalse(call(post("/datasources/temporary/" + uuid + "/read").contentType(MediaType.APPLICATION_FORM_URLENCODED).content("prefix=b")).path("success").asBoolean());
	}

	@Test
	void declarationsAreExportedOnceAndImportedWithoutOverwriting() throws Exception {
		String id = "h6ds" + UUID.randomUUID().toString().replace("-", "");
		call(post("/datasources/declaration/create").param("form", declaration(id, "h6test-rows", "a;1")));
		// Asks to export the declaration and the type's definition. The body returned is a uuid
		// for the download.
		String uuid = mvc.perform(post("/datasources/declarations/export").contentType("application/json")
				.content("[{\"id\":\"" + id + "\",\"definition\":false},{\"id\":\"h6test-rows\",\"definition\":true}]")).andReturn().getResponse().getContentAsString();
		String exported = mvc.perform(get("/datasources/declarations/download/" + uuid)).andReturn().getResponse().getContentAsString();
		// The declaration's id appears only once among all "id" values in the export.
		assertEquals(1, json.readTree(exported).findValuesAsText("id").stream().filter(id::equals).count());
		// A second download of the same uuid throws from perform, so the export is gone after one
		// download.
		assertThrows(Exception.class, () -> mvc.perform(get("/datasources/declarations/download/" + uuid)));

		String copy = exported.replace(id, id + "c");
		// Builds one JSON array. The renamed copy's elements come first with its brackets cut off,
		// then "," and the original export without its opening bracket. The original id already
		// exists, and the import still reports success.
		MockMultipartFile file = new MockMultipartFile("file", "datasources.json", "application/json", ("[" + copy.substring(1, copy.length() - 1)
				+ "," + exported.substring(1)).getBytes());
		assertTrue(imported(file).path("success").asBoolean());
		assertEquals("a;1", ((com.valdador.pwfl.workflow.component.declaration.ParameterValue) context.getBean(DataSourceService.class)
				.getDeclaration(id + "c").getParameter("rows").getValue()).getValue());
		// A body that is not JSON is reported as a failed import.
		assertFalse(imported(new MockMultipartFile("file", "x".getBytes())).path("success").asBoolean());
		call(delete("/datasources/declaration/" + id));
		call(delete("/datasources/declaration/" + id + "c"));
	}

	@Test
	void declarationsWithForbiddenIdsOrUnknownTypesAreRefused() {
		DataSourceService service = context.getBean(DataSourceService.class);
		// An id containing "/" fails validation. The second declaration has an empty parameter map
		// and a type that no registration holds, and it fails at component lookup.
		assertThrows(DataSourceValidateException.class, () -> service.addDeclaration(
				com.valdador.pwfl.datasource.dao.DataSourceDeclaration.builder().id("a/b").type("h6test-rows").build()));
		assertThrows(com.valdador.pwfl.component.exception.ComponentNotRegisteredException.class, () -> service.addDeclaration(
				com.valdador.pwfl.datasource.dao.DataSourceDeclaration.builder().id("h6ok").type("h6test-none")
						.parameters(new LinkedHashMap<>()).build()));
	}
}

