/*
 * Checks that the translation service returns only the name rows stored for the requested process
 * id, in a database the test fills directly through JDBC.
 */
package com.valdador.pwfl.workflow.process.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valdador.pwfl.workflow.WorkflowTestContext;
import com.valdador.pwfl.workflow.process.ProcessTranslationService;
import com.valdador.pwfl.workflow.process.ProcessTranslationTable;

import java.util.List;
import java.util.UUID;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

class ProcessTranslationServiceImplTest {

	@Test
	void givesTheNamesOfOneProcessOnly() {
		// The context combines the test configuration with the DAO and service implementations,
		// and try-with-resources closes it when the test ends.
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(
				WorkflowTestContext.class, ProcessTranslationDaoImpl.class, ProcessTranslationServiceImpl.class)) {
			// A random id keeps rows left by earlier runs from matching.
			String processId = "p-" + UUID.randomUUID();
			JdbcTemplate jdbc = new JdbcTemplate(context.getBean(DataSource.class));
			// Two rows belong to the new process and one to 'other', so the expected count of 2
			// shows the third row is filtered out.
			jdbc.update("INSERT INTO pm_process_translation (processid, language, name) VALUES (?, 'pl', 'Urlop'), (?, 'en', 'Leave'), ('other', 'en', 'Other')", processId, processId);
			List<ProcessTranslationTable> names = context.getBean(ProcessTranslationService.class).getByProcessId(processId);
			assertEquals(2, names.size());
			assertEquals(processId, names.get(0).getProcessId());
		}
	}
}
