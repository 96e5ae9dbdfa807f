/*
 * Runs the planned task's relation import against two temporary workbooks in turn, then against a
 * path that does not exist, and checks that the stored accepting and verifying relations are
 * exactly those of the second workbook. Each workbook is written with jxl: sheet 0 holds the
 * accepting rows and sheet 1 the verifying rows, each below a header row. The Spring context is
 * opened once before the test and closed after it.
 */
package com.talrarex.util.extension.P0013PlannedTask;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrarex.util.extension.Specification_ou.Specification_akc_ou;
import com.talrarex.util.extension.Specification_ou.Specification_ver_ou;
import com.talrarex.util.extension.Specification_ou.Specifikation_akc_ouManager;
import com.talrarex.util.extension.Specification_ou.Specifikation_ver_ouManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericXmlApplicationContext;

/**
 * The planned task (run by the scheduled-task table's class and method) replaces the units that
 * accept and verify each type of specification with those of the workbook that it names.
 */
class PlannedTaskTest {

	private static GenericXmlApplicationContext context;

	@BeforeAll
	static void start() {
		context = new GenericXmlApplicationContext("classpath:database-context.xml");
	}

	@AfterAll
	static void stop() {
		context.close();
	}

	@Test
	void theWorkbooksRelationsReplaceTheStoredOnesAndAMissingWorkbookKeepsThem() throws Exception {
		PlannedTask.get_relation_Spec_ou(workbook(new String[][] { { "Surowiec", "ZAK", "2" }, { "Opakowanie", "LOG", "1" } },
				new String[][] { { "Surowiec", "QA", "1" } }));
		// Its accepting row with an empty type is absent from the expected result, and the first
		// workbook's relations are expected to be gone.
		PlannedTask.get_relation_Spec_ou(workbook(new String[][] { { "Surowiec", "PROD", "2" }, { "Opakowanie", "ZAK", "1" }, { "", "X", "3" } },
				new String[][] { { "Opakowanie", "QA", "1" } }));
		// The call must not throw, or the test fails, and the assertions below still match the
		// second workbook, so the stored relations are left as they were.
		PlannedTask.get_relation_Spec_ou("no-such-workbook.xls");

		List<Specification_akc_ou> accepting = Specifikation_akc_ouManager.getAll();
		// The expected list puts Opakowanie before Surowiec, the reverse of the sheet order, so
		// this assertion depends on the order getAll returns.
		assertEquals(List.of("Opakowanie/ZAK", "Surowiec/PROD"),
				accepting.stream().map(relation -> relation.getType_of_specyfikation() + "/" + relation.getOrg_unit()).toList());
		List<Specification_ver_ou> verifying = Specifikation_ver_ouManager.getAll();
		assertEquals(List.of("Opakowanie/QA"),
				verifying.stream().map(relation -> relation.getType_of_specyfikation() + "/" + relation.getOrg_unit()).toList());
	}

	private static String workbook(String[][] accepting, String[][] verifying) throws Exception {
		File file = Files.createTempFile("specifications", ".xls").toFile();
		file.deleteOnExit();
		// The data is only written to the file by write(), which must come before close().
		WritableWorkbook workbook = Workbook.createWorkbook(file);
		fill(workbook.createSheet("Akceptacje", 0), accepting);
		fill(workbook.createSheet("Weryfikacje", 1), verifying);
		workbook.write();
		workbook.close();
		return file.getPath();
	}

	private static void fill(WritableSheet sheet, String[][] rows) throws Exception {
		// Row 0 carries only this header cell, so every data row is shifted down by one.
		sheet.addCell(new Label(0, 0, "typ"));
		for (int row = 0; row < rows.length; row++) {
			// Every row must have at least three entries, or the array access throws.
			for (int column = 0; column < 3; column++) {
				sheet.addCell(new Label(column, row + 1, rows[row][column]));
			}
		}
	}
}
