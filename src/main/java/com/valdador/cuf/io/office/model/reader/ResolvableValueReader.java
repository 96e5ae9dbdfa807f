package com.valdador.cuf.io.office.model.reader;

import org.apache.poi.ss.usermodel.Cell;

/** A reader that the resolver may choose: the valid one of the highest priority wins. */
public interface ResolvableValueReader extends ValueReader {

    boolean isValid(int cellType, Cell cell);

    boolean canResolveValue(int cellType, Cell cell);

    int getPriority();
}
