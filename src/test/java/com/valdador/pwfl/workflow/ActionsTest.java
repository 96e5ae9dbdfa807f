/*
 * Tests the form actions along three paths: the controller's JSON lists, the reader that turns
 * extended attributes into declarations, and the Gson serializer for declarations. The two context
 * tests build a Spring context from ComponentControllersTest.Context plus the bean under test.
 * They install its translator registry in Translators, then register components before making any
 * call. The reader test needs no context at all.
 */
package com.valdador.pwfl.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.valdador.pwfl.component.AnnotatedComponentDiscovery;
import com.valdador.pwfl.component.Category;
import com.valdador.pwfl.component.ComponentDefinition;
import com.valdador.pwfl.component.ComponentSource;
import com.valdador.pwfl.component.DtButtonDefinition;
import com.valdador.pwfl.component.ParameterDefinition;
import com.valdador.pwfl.component.SimpleComponentDiscovery;
import com.valdador.pwfl.component.exception.ComponentNotRegisteredException;
import com.valdador.pwfl.component.exception.InvalidComponentException;
import com.valdador.pwfl.component.support.BeanInstanceFactory;
import com.valdador.pwfl.core.function.FunctionNotFoundException;
import com.valdador.pwfl.core.function.FunctionRegistry;
import com.valdador.pwfl.core.function.impl.StringFunctions;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.translation.TranslatorRegistry;
import com.valdador.pwfl.translation.Translators;
import com.valdador.pwfl.workflow.application.annotation.Application;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistryImpl;
import com.valdador.pwfl.workflow.component.declaration.FunctionDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ParameterValue;
import com.valdador.pwfl.workflow.component.declaration.SingleParameterDeclaration;
import com.valdador.pwfl.workflow.form.action.ActionController;
import com.valdador.pwfl.workflow.form.action.ActionDefinition;
import com.valdador.pwfl.workflow.form.action.ActionDestination;
import com.valdador.pwfl.workflow.form.action.declaration.ActionDeclaration;
import com.valdador.pwfl.workflow.form.action.declaration.ActionReader;
import com.valdador.pwfl.workflow.form.action.json.ActionSerializer;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

/**
 * The form actions: the dispatcher's list of the registered ones (with their destinations and data
 * table buttons, also grouped by category), the declarations that an activity's ACTIONS attribute
 * holds, and their JSON for the form (ActionSerializer).
 */
class ActionsTest {

	@Test
	void theRegisteredActionsAreListedAndGroupedByCategory() throws Exception {
		// The shared Context supplies the registries, and ActionController is added on top of it;
		// try-with-resources closes the context even when an assertion fails.
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ComponentControllersTest.Context.class,
				ActionController.class)) {
			// The static Translators setup is taken from the context's proxy registry, whose
			// forClass always answers EmptyTranslator.INSTANCE.
			Translators.setupTranslatorRegistry(context.getBean(TranslatorRegistry.class));
			AnnotatedComponentDiscovery discovery = new AnnotatedComponentDiscovery(context, Application.class);
			// Limits the annotated scan to the package that holds the loop applications, such as
			// whileLoopStartAppId.
			discovery.setBasePackage("com.valdador.pwfl.activity.application");
			WorkflowComponentRegistry registry = context.getBean(WorkflowComponentRegistry.class);
			registry.registerComponents(discovery, new BeanInstanceFactory(context), new ComponentSource("plusworkflow", "PlusWorkflow"));
			// The action wraps the application definition registered as whileLoopStartAppId, so
			// that application has to be registered first.
			ActionDefinition action = new ActionDefinition(registry.getApplication("whileLoopStartAppId"));
			// Exactly one destination and one button are given, which is why the JSON assertions
			// below read index 0 of each list.
			action.setDestinations(List.of(new ActionDestination(ActionDestination.Type.DT_BUTTON)));
			action.setDtButtons(List.of(new DtButtonDefinition("h13Button", "Dodaj", "plus", "Dodaj wiersz", false)));
			((WorkflowComponentRegistryImpl) registry).registerComponent(action, ActionsTest.class);
			// A standalone MockMvc wraps only the controller bean, with no web application
			// context.
			MockMvc mvc = MockMvcBuilders.standaloneSetup(context.getBean(ActionController.class)).build();

			JsonNode actions = json(mvc, "/workflow/form/actions");
			// Only the hand-registered action is expected here: the applications found by the scan
			// are not counted among the actions.
			assertEquals(1, actions.size());
			assertEquals("DT_BUTTON", actions.get(0).get("destinations").get(0).get("type").asText());
			assertEquals("h13Button", actions.get(0).get("dtButtons").get(0).get("id").asText());
			JsonNode grouped = json(mvc, "/workflow/form/actions/grouppedByCategories");
			// With a single registered action, the grouped list holds one group per category of
			// that action.
			assertEquals(action.getCategories().length, grouped.size());
		}
	}

	@Test
	void theActivitysActionsAttributeGivesTheDeclarations() {
		ActionReader reader = new ActionReader();
		// Three attributes are passed. The "OTHER" one with malformed JSON is ignored, and so is
		// the blank ACTIONS value, so only the middle ACTIONS array yields a declaration.
		List<ActionDeclaration> declarations = reader.readFromExtendedAttributes(new String[][] { { "OTHER", "[{]" },
				{ "ACTIONS", "[{\"id\":\"save\",\"target\":{\"id\":\"b1\",\"type\":\"button\"},\"parameters\":[]}]" }, { "ACTIONS", " " } });
		assertEquals(1, declarations.size());
		assertEquals("b1", declarations.get(0).getTarget().getId());
		assertEquals(ActionDestination.Type.BUTTON, declarations.get(0).getTarget().getType());
		// A declaration built with a null target still answers getTarget() with an object, whose
		// id is null.
		assertNull(new ActionDeclaration("x", null, null, false).getTarget().getId());
		// A declaration read without a "target" defaults to the FORM destination type.
		assertEquals(ActionDestination.Type.FORM, reader.readFromExtendedAttributes(new String[][] { { "ACTIONS", "[{\"id\":\"save\"}]" } })
				.get(0).getTarget().getType());
		// Truncated JSON in an ACTIONS attribute is not skipped like a blank one; it raises
		// InvalidComponentException.
		assertThrows(InvalidComponentException.class, () -> reader.readFromExtendedAttributes(new String[][] { { "ACTIONS", "[{\"id\":" } }));
	}

	@Test
	void aDeclaredActionIsWrittenForTheFormWithItsDefinitionsParametersAndFunctions() {
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ComponentControllersTest.Context.class,
				ActionSerializer.class)) {
			Translators.setupTranslatorRegistry(context.getBean(TranslatorRegistry.class));
			// Registers the StringFunctions class so that the function "concat", named in the
			// declaration below, can be resolved while serializing.
			context.getBean(FunctionRegistry.class).registerFunctions(new SimpleComponentDiscovery(List.of(StringFunctions.class.getName())),
					new BeanInstanceFactory(context));
			// "count" is not set in the declaration, yet the assertion below expects 3 for it. The
			// serializer therefore writes the 3L given in this definition.
			List<ParameterDefinition<?>> parameters = List.of(new ParameterDefinition<>("text", Types.STRING),
					new ParameterDefinition<>("count", Types.INTEGER, null, null, true, 3L));
			((WorkflowComponentRegistryImpl) context.getBean(WorkflowComponentRegistry.class))
					.registerComponent(new ActionDefinition(new ComponentDefinition("notify", null, null, new Category[0], parameters)), ActionsTest.class);
			// Gson hands ActionDeclaration to the context's ActionSerializer, so serializing
			// depends on the registries filled above.
			Gson gson = new GsonBuilder().registerTypeAdapter(ActionDeclaration.class, context.getBean(ActionSerializer.class)).create();

			// A function call with one array-of-string parameter, whose argument list holds the
			// literal "a" and then the variable "title".
			String concat = "{\"name\":\"concat\",\"parameterTypes\":[{\"type\":\"string\",\"array\":true}],"
					+ "\"parameters\":[[{\"type\":\"string\",\"value\":\"a\"},{\"type\":\"variable\",\"value\":\"title\"}]]}";
			// The same concat call serves as both the condition's value and the "text" parameter's
			// value.
			ActionDeclaration declaration = new ActionReader().readFromExtendedAttributes(new String[][] { { "ACTIONS", "[{\"id\":\"notify\","
					+ "\"target\":{\"id\":\"b1\",\"type\":\"button\"},\"condition\":{\"value\":" + concat + "},"
					+ "\"parameters\":{\"text\":{\"type\":\"function\",\"value\":" + concat + "}}}]" } }).get(0);
			JsonObject json = gson.toJsonTree(declaration).getAsJsonObject();
			assertEquals("notify", json.get("id").getAsString());
			assertEquals("b1", json.getAsJsonObject("target").get("id").getAsString());
			JsonObject text = json.getAsJsonObject("parameters").getAsJsonObject("text").getAsJsonObject("value");
			// The serialized function carries accessibility "ALL", although the declared JSON gave
			// none.
			assertEquals("ALL", text.get("accessibility").getAsString());
			// Nesting: the outer index 0 is concat's single array parameter, and the inner index 1
			// is the variable "title".
			assertEquals("title", text.getAsJsonArray("parameters").get(0).getAsJsonArray().get(1).getAsJsonObject().get("value").getAsString());
			assertEquals(3, json.getAsJsonObject("parameters").getAsJsonObject("count").get("value").getAsInt());
			assertEquals("concat", json.getAsJsonObject("condition").getAsJsonObject("value").get("name").getAsString());

			// An action id with no registered definition makes serialization fail instead of
			// writing a partial object.
			assertThrows(ComponentNotRegisteredException.class, () -> gson.toJson(new ActionDeclaration("noSuchAction", null, null, false)));
			// The parameter map is changed in place, so the same declaration now names an
			// unregistered function.
			declaration.getParameters().put("text", new SingleParameterDeclaration(new ParameterValue(Types.FUNCTION, new FunctionDeclaration("noSuchFunction"))));
			assertThrows(FunctionNotFoundException.class, () -> gson.toJson(declaration));
		}
	}

	/**
	 * Sends a GET that accepts JSON and parses the response body with Jackson.
	 */
	private static JsonNode json(MockMvc mvc, String path) throws Exception {
		return new ObjectMapper().readTree(mvc.perform(get(path).accept(MediaType.APPLICATION_JSON)).andReturn().getResponse().getContentAsString());
	}
}
