/*
 * Creates a process from a generated XPDL package and checks that
 * DBManagement.SaveVariableValuesToDB writes its variables into the index table that a
 * ProcessTypesTable row names for the process definition. It then checks that
 * CoreTools.rollbackPmIdxData removes that row again. A random id names the process, the package
 * and the table, so repeated runs do not collide.
 */
package com.talrarex.database;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrarex.util.CoreTools;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.sql.DataSource;

import org.enhydra.shark.Shark;
import org.enhydra.shark.SharkEngineManager;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.SharkConnection;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * A new process's variables land in the index table that processtypestable names for its
 * definition, as the legacy searches read them; a rollback removes the row.
 */
class ProcessIndexTableTest {

	@Test
	void theProcessVariablesFillTheColumnsOfTheirNamesInTheTypesIndexTable() throws Exception {
		String process = "idx" + UUID.randomUUID().toString().replace("-", "");
		String table = "pm_idx_" + process;
		// Kwota has an initial value and Opis has none. The index table gets a column for kwota
		// only, next to processid and status.
		String xpdl = "<Package xmlns='http://www.wfmc.org/2002/XPDL1.0' Id='" + process + "_pkg' Name='pkg'><WorkflowProcesses>"
				+ "<WorkflowProcess Id='" + process + "' Name='proc'><DataFields>"
				+ "<DataField Id='Kwota' Name='Kwota'><DataType><BasicType Type='STRING'/></DataType><InitialValue>12.50</InitialValue></DataField>"
				+ "<DataField Id='Opis' Name='Opis'><DataType><BasicType Type='STRING'/></DataType></DataField>"
				+ "</DataFields><Activities><Activity Id='a' Name='a'><Implementation><No/></Implementation></Activity></Activities>"
				+ "</WorkflowProcess></WorkflowProcesses></Package>";
		try (GenericXmlApplicationContext context = new GenericXmlApplicationContext("classpath:database-context.xml")) {
			JdbcTemplate jdbc = new JdbcTemplate(context.getBean(DataSource.class));
			// The test expects the Kwota field to land in the lower-case kwota column, while Opis
			// has no column to fill.
			jdbc.execute("CREATE TABLE " + table + " (processid varchar(255), kwota varchar(64), status varchar(64))");
			TransactionWrapper.get().doInHibernateTransaction(session -> {
				ProcessTypesTable type = new ProcessTypesTable();
				type.setSProcessTypeName(process);
				type.setSProcessIndecesTable(table);
				session.save(type);
			});
			Properties settings = new Properties();
			settings.setProperty("DEFAULT_ADMINISTRATOR_USERNAME", "admin");
			Shark.configure(settings);
			SharkEngineManager.getInstance().uploadPackage(xpdl);
			SharkEngineManager.getInstance().getXMLInterface().synchronizePackages(null);
			SharkTransaction t = Shark.getInstance().createTransaction();
			SharkConnection connection = Shark.getInstance().getSharkConnection();
			connection.connect(t, "admin", "", "", "");
			WfProcess wfProcess = connection.createProcess(t, process + "_pkg", process);

			// One row is expected, keyed by the process key, with kwota holding the initial value
			// "12.50".
			new DBManagement().SaveVariableValuesToDB(t, null, wfProcess, null);
			List<Map<String, Object>> rows = jdbc.queryForList("SELECT * FROM " + table);
			assertEquals(1, rows.size());
			assertEquals(wfProcess.key(t), rows.get(0).get("processid"));
			assertEquals("12.50", rows.get(0).get("kwota"));

			// The row to delete is found from the process key and the ProcessTypesTable of the
			// definition.
			CoreTools.rollbackPmIdxData(wfProcess.key(t), CoreTools.GetProcessTypesTable(process));
			assertEquals(0, jdbc.queryForList("SELECT * FROM " + table).size());
			// The Shark transaction is committed only after the checks. The table is dropped while
			// the context is still open.
			t.commit();
			jdbc.execute("DROP TABLE " + table);
		}
	}
}
