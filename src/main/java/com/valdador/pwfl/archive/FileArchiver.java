/*
 * Declares compressing and uncompressing an archived file by its id, on top of the generic
 * editable service for WfFile.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.EditableService;

import java.io.IOException;

/**
 * The operations that FileArchiverImpl offers.
 */
public interface FileArchiver extends EditableService<WfFile, Long> {

	WfFile compressFile(Long fileId) throws IOException;

	WfFile uncompressFile(Long fileId) throws IOException;
}
