/*
 * Checks that an XPDL package uploaded to the Shark engine gets an index table for its process
 * once XpdlTools.updateDataBaseAfterSharkPackageUpdate runs, and that the table is recorded in
 * processtypestable. Shark is configured from the default settings before the Spring database
 * context opens. The package, built inline with one INTEGER and one STRING data field, is then
 * uploaded and synchronized. The new table's columns are read from information_schema through the
 * context's DataSource. The test ends by deleting its processtypestable row and dropping the
 * table.
 */
package com.talrarex.util.workflowData;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.sql.DataSource;

import org.enhydra.shark.Shark;
import org.enhydra.shark.SharkEngineManager;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * After a package is loaded, each of its processes gets its index table, entered in processtypestable:
 * its row id, the process id and a column for each variable, of the variable's type.
 */
class XpdlToolsTest {

	@Test
	void aNewProcessGetsItsIndexTable() throws Exception {
		// A random UUID without dashes gives each run its own process id, so this run's table and
		// row don't clash with those of other runs.
		String process = "xt" + UUID.randomUUID().toString().replace("-", "");
		Properties settings = new Properties();
		try (var in = XpdlToolsTest.class.getResourceAsStream("/config-defaults/PlusWorkflow.conf")) {
			settings.load(in);
		}
		// Shark is configured from the loaded settings before the engine manager is used below.
		Shark.configure(settings);
		try (GenericXmlApplicationContext context = new GenericXmlApplicationContext("classpath:database-context.xml")) {
			SharkEngineManager.getInstance().uploadPackage("<Package xmlns='http://www.wfmc.org/2002/XPDL1.0' Id='" + process
					+ "_pkg' Name='pkg'><WorkflowProcesses><WorkflowProcess Id='" + process + "' Name='proc'><DataFields>"
					+ "<DataField Id='Kwota' Name='Kwota'><DataType><BasicType Type='INTEGER'/></DataType></DataField>"
					+ "<DataField Id='Opis' Name='Opis'><DataType><BasicType Type='STRING'/></DataType></DataField></DataFields>"
					+ "<Activities><Activity Id='a' Name='a'><Implementation><No/></Implementation></Activity></Activities>"
					+ "</WorkflowProcess></WorkflowProcesses></Package>");
			// The package is synchronized after the upload and before XpdlTools reads it.
			SharkEngineManager.getInstance().getXMLInterface().synchronizePackages(null);

			XpdlTools.updateDataBaseAfterSharkPackageUpdate(process + "_pkg");

			JdbcTemplate jdbc = new JdbcTemplate(context.getBean(DataSource.class));
			// Each row joins a column name and its type with a space, ordered by position, so the
			// expected list fixes names, types and order together; the table name is lower-cased
			// for the lookup.
			List<String> columns = jdbc.queryForList("SELECT column_name || ' ' || data_type FROM information_schema.columns WHERE table_name = ?"
					+ " ORDER BY ordinal_position", String.class, XpdlTools.getTableName(process).toLowerCase());
			// The INTEGER field Kwota becomes a bigint column and the STRING field Opis a
			// character varying column, both after id and processid.
			assertEquals(List.of("id bigint", "processid character varying", "kwota bigint", "opis character varying"), columns);
			assertEquals(List.of(XpdlTools.getTableName(process)), jdbc.queryForList("SELECT processindecestable FROM processtypestable"
					+ " WHERE processtypename = ?", String.class, process));
			// Removes the row and the table created for this process.
			jdbc.update("DELETE FROM processtypestable WHERE processtypename = ?", process);
			jdbc.execute("DROP TABLE " + XpdlTools.getTableName(process));
		}
	}
}
