/*
 * Configures the engine, uploads a package whose process has three string variables with different
 * data chooser attributes, and reads each variable's declaration through
 * DataChooserDeclarationCache. kontrahent carries the JSON form. waluta carries an empty JSON
 * definition next to legacy DATA_CHOOSER lines, and the test expects an OldDataChooserDeclaration
 * built from those lines. opis has no chooser and gets a declaration whose id is "EMPTY".
 * Malformed JSON passed straight to the reader throws InvalidComponentException.
 */
package com.valdador.pwfl.workflow.form.datachooser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.enhydra.shark.transaction.DODSExtendedTransactionFactory;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.component.exception.InvalidComponentException;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.form.datachooser.automapping.DataChooserDeclarationCache;
import com.valdador.pwfl.workflow.form.datachooser.automapping.OldDataChooserDeclaration;
import com.valdador.pwfl.workflow.form.datachooser.declaration.DataChooserDeclaration;
import com.valdador.pwfl.workflow.form.datachooser.declaration.DataChooserReader;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.enhydra.shark.Shark;
import org.enhydra.shark.SharkEngineManager;
import org.enhydra.shark.xpdl.elements.Package;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The data chooser declarations of a process's variables, read from a package loaded into the engine:
 * the current JSON form, the legacy "key=value" lines, and a variable without a chooser.
 */
class DataChooserDeclarationsTest {

	@Test
	void theVariablesDeclarationsAreReadInBothForms() throws Exception {
		// A random suffix keeps the package and process ids unique within the engine.
		String process = "h13dc" + UUID.randomUUID().toString().replace("-", "");
		Properties settings = new Properties();
		settings.setProperty("DEFAULT_ADMINISTRATOR_USERNAME", "admin");
		settings.setProperty("TransactionManagerClassName", DODSExtendedTransactionFactory.class.getName());
		// The engine settings are applied before the upload below uses the engine.
		Shark.configure(settings);
		// Holds two mappings (m1 with verify, m2 hidden) and autoMapping with active and
		// onlyUnique set. clearMapped is absent, so the test expects false.
		String current = "{\"id\":\"kontrahenci\",\"mappings\":{\"m1\":{\"name\":\"Nazwa\",\"variable\":\"kontrahent\",\"verify\":true},"
				+ "\"m2\":{\"name\":\"NIP\",\"variable\":\"nip\",\"hidden\":true}},\"autoMapping\":{\"active\":true,\"onlyUnique\":true}}";
		SharkEngineManager.getInstance().uploadPackage("<Package xmlns='http://www.wfmc.org/2002/XPDL1.0' Id='" + process + "_pkg' Name='pkg'>"
				+ "<WorkflowProcesses><WorkflowProcess Id='" + process + "' Name='Faktura'><DataFields>"
				+ field("kontrahent", "<ExtendedAttribute Name='DATA_CHOOSER_DEFINITION' Value='" + current.replace("\"", "&quot;") + "'/>")
				+ field("waluta", "<ExtendedAttribute Name='DATA_CHOOSER_DEFINITION' Value='{}'/><ExtendedAttribute Name='DATA_CHOOSER' "
						+ "Value='class=com.valdador.pwfl.util.extension.P0066.del.dc.DataChooserWaluta&#10;formCriteria=kraj;data&#10;"
						+ "mapping1=m1;waluta;Waluta&#10;NameForQuery=waluty'/>")
				+ field("opis", "")
				+ "</DataFields></WorkflowProcess></WorkflowProcesses></Package>");
		SharkEngineManager.getInstance().getXMLInterface().synchronizePackages(null);
		// The parsed package model is fetched by its id once synchronization has loaded it.
		Package pack = XpdlPackageManager.getInstance().getPackage(process + "_pkg");
		// The static DataChooserDeclarationCache.get() is called only while this context, which
		// holds the cache and the reader, is open.
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(SpringContext.class, DataChooserReader.class,
				DataChooserDeclarationCache.class)) {
			DataChooserDeclaration chooser = DataChooserDeclarationCache.get().get(pack, process, "kontrahent");
			assertEquals("kontrahenci", chooser.getId());
			// The mappings keep their declared order, m1 then m2.
			assertEquals(List.of("kontrahent", "nip"), chooser.getMappings().values().stream().map(m -> m.getVariable()).toList());
			assertTrue(chooser.getMappings().get("m1").isVerify() && chooser.getMappings().get("m2").isHidden());
			assertTrue(chooser.getAutoMapping().isActive() && chooser.getAutoMapping().isOnlyUnique());
			assertFalse(chooser.getAutoMapping().isClearMapped());

			// The legacy lines give an OldDataChooserDeclaration even though an empty
			// DATA_CHOOSER_DEFINITION sits beside them.
			OldDataChooserDeclaration legacy = (OldDataChooserDeclaration) DataChooserDeclarationCache.get().get(pack, process, "waluta");
			assertEquals("com.valdador.pwfl.util.extension.P0066.del.dc.DataChooserWaluta", legacy.getClassName());
			// "kraj;data" is split on ';' into two criteria.
			assertEquals(List.of("kraj", "data"), legacy.getCriteria());
			// The third part of mapping1, "Waluta", becomes the mapping's name.
			assertEquals("Waluta", legacy.getMappings().get("m1").getName());
			assertEquals(Map.of("NameForQuery", "waluty"), legacy.getCustomKeys());

			// A variable with no chooser attributes still gets a declaration; its id is "EMPTY".
			assertEquals("EMPTY", DataChooserDeclarationCache.get().get(pack, process, "opis").getId());
			// Truncated JSON is passed straight to the reader.
			assertThrows(InvalidComponentException.class, () -> context.getBean(DataChooserReader.class).readDataChooser("{\"id\":"));
		}
	}

	/**
	 * Builds a STRING-typed DataField whose id and name are both id, wrapping the given extended
	 * attributes; an empty string leaves the field with no attributes.
	 */
	private static String field(String id, String attributes) {
		return "<DataField Id='" + id + "' Name='" + id + "'><DataType><BasicType Type='STRING'/></DataType><ExtendedAttributes>"
				+ attributes + "</ExtendedAttributes></DataField>";
	}
}
