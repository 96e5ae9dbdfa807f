/*
 * Checks that ValueReaderResolver picks FormulaValueReader for a formula cell and that this reader
 * returns the evaluated result, numeric or text. A plain boolean cell is read by the reader its
 * type resolves to. Cells live in an in-memory HSSF workbook, and the formula evaluator comes from
 * that same workbook.
 */
package com.valdador.cuf.io.office.model.reader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.jupiter.api.Test;

class FormulaValueReaderTest {

    @Test
    void formulaCellIsReadAsItsComputedValue() throws Exception {
        try (Workbook workbook = new HSSFWorkbook()) {
            Row row = workbook.createSheet().createRow(0);
            row.createCell(0).setCellValue(2);
            row.createCell(1).setCellValue(3);
            Cell sum = row.createCell(2);
            // With A1 = 2 and B1 = 3 the formula gives 2 * 3 + 1 = 7, read as the double 7.0.
            sum.setCellFormula("A1*B1+1");
            Cell text = row.createCell(3);
            // Concatenating "n=" with A1's value 2 gives the text "n=2".
            text.setCellFormula("\"n=\"&A1");

            ValueReader reader = ValueReaderResolver.getInstance().resolve(sum.getCellType().getCode(), sum);
            assertSame(FormulaValueReader.class, reader.getClass());
            var evaluator = workbook.getCreationHelper().createFormulaEvaluator();
            assertEquals(7.0, reader.readCellValue(sum.getCellType().getCode(), sum, evaluator.evaluate(sum), null));
            assertEquals("n=2", reader.readCellValue(text.getCellType().getCode(), text, evaluator.evaluate(text), null));
        }
    }

    @Test
    void plainCellIsReadByItsOwnType() throws Exception {
        try (Workbook workbook = new HSSFWorkbook()) {
            Cell flag = workbook.createSheet().createRow(0).createCell(0);
            flag.setCellValue(true);
            // The boolean cell is read with no evaluated value and no fourth argument, and still
            // gives true.
            assertEquals(true, ValueReaderResolver.getInstance().resolve(flag.getCellType().getCode(), flag)
                    .readCellValue(flag.getCellType().getCode(), flag, null, null));
        }
    }
}
