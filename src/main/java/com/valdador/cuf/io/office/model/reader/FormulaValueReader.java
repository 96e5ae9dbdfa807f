/*
 * Reads formula cells by handing off to a reader chosen for the type of the evaluated CellValue,
 * not the raw formula type.
 */
package com.valdador.cuf.io.office.model.reader;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CellValue;

public class FormulaValueReader implements ResolvableValueReader {

    @Override
    public boolean isValid(int cellType, Cell cell) {
        return cellType == CellType.FORMULA.getCode();
    }

    @Override
    public Object readCellValue(int cellType, Cell cell, CellValue cellValue, ValueReader valueReader) {
        // With no reader supplied, the resolver picks one from the evaluated result's type code
        // and the same cell.
        if (valueReader == null) {
            valueReader = ValueReaderResolver.getInstance().resolve(cellValue.getCellType().getCode(), cell);
        }
        // Passes on the evaluated type code, not the incoming formula code, together with the
        // chosen reader.
        return valueReader.readCellValue(cellValue.getCellType().getCode(), cell, cellValue, valueReader);
    }

    @Override
    public boolean canResolveValue(int cellType, Cell cell) {
        return isValid(cellType, cell);
    }

    @Override
    public int getPriority() {
        // Priority reuses the FORMULA type code.
        return CellType.FORMULA.getCode();
    }
}
