package com.valdador.cuf.io.office.model.reader;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellValue;

/**
 * Reads the value of a cell of the given POI cell type; cellValue is the evaluated value of a
 * formula cell, or null for a plain cell.
 */
public interface ValueReader {

    Object readCellValue(int cellType, Cell cell, CellValue cellValue, ValueReader valueReader);
}
