package com.talrarex.util;

import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.web.util.SessionUtils;

import java.io.InputStream;

/**
 * A file uploaded into a document class by the logged user: upload stores its content in the
 * class's directory, with its version record and a row without index values in the class's index
 * table (FileSaver).
 */
public class UploadFile {

	private final String fileName;
	private final Long docClassId;

	public UploadFile(String fileName, Long docClassId) {
		this.fileName = fileName;
		this.docClassId = docClassId;
	}

	public void upload(InputStream is) {
		DocumentDefinition definition = new DocumentDefinition();
		definition.setDocumentClassId(docClassId);
		definition.setFileName(fileName);
		definition.setInputStream(is);
		definition.setUserName(SessionUtils.getLoggedUserName());
		ServiceFactory.getFileService().getFileSaver().addFileWithMetaResult(definition);
	}
}
