/*
 * Configures the Shark engine and uploads an XPDL package with a random process id and five string
 * data fields. It writes a German properties bundle naming those fields and sets German as the
 * locale. A context with the transaction setup, the variable type resolvers and
 * ProcessVariableServiceImpl then returns the definition's search-form variables, and each field
 * checks one mapping. A DATE subtype becomes the raw type, and a LISTBOX with plain values becomes
 * a combo while one whose VALUES is "<query>" does not. An EXTYPE gives the extended type, and a
 * field named in an activity's VARIABLE_SET becomes an array of its basic type.
 */
package com.valdador.pwfl.process.variables;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.enhydra.shark.transaction.DODSExtendedTransactionFactory;
import com.talrarex.i18n.I18Nxpdl;
import com.valdador.pwfl.search.AdvanceSearchVariableTypeResolver;
import com.valdador.pwfl.search.results.AdvanceSearchVariableType;
import com.valdador.pwfl.transaction.SharkTransactionConfig;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.web.search.model.SearchFormVariableDefinitionDto;
import com.valdador.pwfl.workflow.variable.VariableTypeResolverImpl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.enhydra.shark.Shark;
import org.enhydra.shark.SharkEngineManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * The search form's variables of a process definition loaded into the engine: named in the
 * request's language and sorted by that name, with their subtypes, arrays, combo values and
 * extended types.
 */
class ProcessVariableServiceTest {

	@Test
	void aDefinitionsVariablesDescribeTheSearchForm(@TempDir Path bundles) throws Exception {
		// Hyphens are removed from the random part, and the random id keeps this package apart
		// from others loaded into the same engine.
		String process = "wniosek" + UUID.randomUUID().toString().replace("-", "");
		Properties settings = new Properties();
		settings.setProperty("DEFAULT_ADMINISTRATOR_USERNAME", "admin");
		settings.setProperty("TransactionManagerClassName", DODSExtendedTransactionFactory.class.getName());
		// The engine is configured with the administrator name and transaction factory before any
		// package is uploaded to it.
		Shark.configure(settings);
		// The "kind" field's VALUES holds "it's" and "b" separated by a newline character
		// reference, and "rows" carries no subtype of its own.
		SharkEngineManager.getInstance().uploadPackage("<Package xmlns='http://www.wfmc.org/2002/XPDL1.0' Id='" + process + "_pkg' Name='pkg'>"
				+ "<WorkflowProcesses><WorkflowProcess Id='" + process + "' Name='Wniosek'><DataFields>"
				+ "<DataField Id='due' Name='due'><DataType><BasicType Type='STRING'/></DataType><ExtendedAttributes>"
				+ "<ExtendedAttribute Name='SUBTYPE' Value='DATE'/></ExtendedAttributes></DataField>"
				+ "<DataField Id='kind' Name='kind'><DataType><BasicType Type='STRING'/></DataType><ExtendedAttributes>"
				+ "<ExtendedAttribute Name='SUBTYPE' Value='LISTBOX'/><ExtendedAttribute Name='VALUES' Value=\"it's&#10;b\"/></ExtendedAttributes></DataField>"
				+ "<DataField Id='source' Name='source'><DataType><BasicType Type='STRING'/></DataType><ExtendedAttributes>"
				+ "<ExtendedAttribute Name='SUBTYPE' Value='LISTBOX'/><ExtendedAttribute Name='VALUES' Value='&lt;query&gt;'/></ExtendedAttributes></DataField>"
				+ "<DataField Id='owner' Name='owner'><DataType><BasicType Type='STRING'/></DataType><ExtendedAttributes>"
				+ "<ExtendedAttribute Name='EXTYPE' Value='USERNAME'/></ExtendedAttributes></DataField>"
				+ "<DataField Id='rows' Name='rows'><DataType><BasicType Type='STRING'/></DataType></DataField>"
				+ "</DataFields><Activities><Activity Id='act' Name='act'><ExtendedAttributes>"
				+ "<ExtendedAttribute Name='VARIABLE_SET' Value='rows'/></ExtendedAttributes></Activity></Activities>"
				+ "</WorkflowProcess></WorkflowProcesses></Package>");
		SharkEngineManager.getInstance().getXMLInterface().synchronizePackages(null);
		// Translation keys are the package id, ".process.", the process id, ".datafield." and the
		// field id, so due becomes the prefix followed by "due".
		String prefix = process + "_pkg.process." + process + ".datafield.";
		Files.writeString(bundles.resolve("xpdl_de.properties"), prefix + "due=Frist\n" + prefix + "kind=Art\n"
				+ prefix + "source=Quelle\n" + prefix + "owner=Besitzer\n" + prefix + "rows=Zeilen\n");
		// Bundles are read from the temporary folder, so the German names come from
		// xpdl_de.properties.
		I18Nxpdl.initialize(bundles.toString());
		// The names are chosen by this thread's locale; the finally block resets it so later tests
		// on the thread are unaffected.
		LocaleContextHolder.setLocale(Locale.GERMAN);
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(SpringContext.class, SharkTransactionConfig.class,
				TransactionWrapper.class, VariableTypeResolverImpl.class, AdvanceSearchVariableTypeResolver.class, ProcessVariableServiceImpl.class)) {
			List<SearchFormVariableDefinitionDto> variables = context.getBean(ProcessVariableService.class).getVariablesForProcessDefinition(process);

			// German names in alphabetical order: Art (kind), Besitzer (owner), Frist (due),
			// Quelle (source), Zeilen (rows), which is not the declaration order.
			assertEquals(List.of("Art", "Besitzer", "Frist", "Quelle", "Zeilen"), variables.stream().map(SearchFormVariableDefinitionDto::getName).toList());
			Map<String, SearchFormVariableDefinitionDto> byId = variables.stream().collect(Collectors.toMap(SearchFormVariableDefinitionDto::getId, Function.identity()));
			// For a DATE subtype, the subtype moves into the raw type and no raw subtype is left.
			assertEquals("DATE", byId.get("due").getRawType());
			assertNull(byId.get("due").getRawSubType());
			assertTrue(byId.get("kind").getIsComboType());
			// The newline splits the values in two, and the quote in the first comes back escaped
			// with a backslash.
			assertEquals(List.of("it\\'s", "b"), byId.get("kind").getComboValues());
			assertFalse(byId.get("source").getIsComboType());
			assertNull(byId.get("source").getRawSubType());
			assertEquals(AdvanceSearchVariableType.USERNAME, byId.get("owner").getExtendedType());
			assertNull(byId.get("kind").getExtendedType());
			// rows is an array because the activity lists it in VARIABLE_SET, and its basic type
			// STRING becomes the raw subtype.
			assertTrue(byId.get("rows").getIsArray());
			assertEquals("STRING", byId.get("rows").getRawSubType());
			assertFalse(byId.get("owner").getIsArray());
		} finally {
			LocaleContextHolder.resetLocaleContext();
		}
	}
}
