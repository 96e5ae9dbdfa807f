/*
 * Chooses how a spreadsheet cell's value is read. resolve asks each registered reader whether it
 * can handle the cell type and cell, and takes the one with the highest priority. When none can,
 * it falls back to a plain reader. One shared instance serves every caller.
 */
package com.valdador.cuf.io.office.model.reader;

import java.util.Comparator;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;

/** Picks the reader for a POI cell type. */
public class ValueReaderResolver {

    private static final ValueReaderResolver INSTANCE = new ValueReaderResolver();

    /** Reads a plain value of the cell type, from the evaluated value where there is one. */
    private static final ValueReader PLAIN_READER = (cellType, cell, cellValue, valueReader) -> switch (CellType.forInt(cellType)) {
        // A formula cell is read from its evaluated value. With cellValue null, the cell's own
        // value is read. Any other type, such as BLANK, gives null.
        case NUMERIC -> cellValue != null ? cellValue.getNumberValue() : cell.getNumericCellValue();
        case STRING -> cellValue != null ? cellValue.getStringValue() : cell.getStringCellValue();
        case BOOLEAN -> cellValue != null ? cellValue.getBooleanValue() : cell.getBooleanCellValue();
        case ERROR -> cellValue != null ? cellValue.getErrorValue() : cell.getErrorCellValue();
        default -> null;
    };

    private final List<ResolvableValueReader> readers = List.of(new FormulaValueReader());

    public static ValueReaderResolver getInstance() {
        return INSTANCE;
    }

    public ValueReader resolve(int cellType, Cell cell) {
        return readers.stream()
                .filter(reader -> reader.canResolveValue(cellType, cell))
                .max(Comparator.comparingInt(ResolvableValueReader::getPriority))
                .<ValueReader>map(reader -> reader)
                .orElse(PLAIN_READER);
    }
}
