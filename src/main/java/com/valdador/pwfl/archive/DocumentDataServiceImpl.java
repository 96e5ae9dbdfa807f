package com.valdador.pwfl.archive;

import com.talrarex.util.DocumentData;
import com.talrarex.util.IndexData;
import com.valdador.pwfl.util.FinderFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Reads the document of a file in a document class (the row of the class's index table) as
 * DocumentData: its ids and its index values as text (dates as yyyy-MM-dd, date-times as
 * yyyy-MM-dd HH:mm:ss).
 */
@Service
public class DocumentDataServiceImpl implements DocumentDataService {

	/**
	 * The document of that file in that class, or null when the class holds none.
	 */
	@Override
	public DocumentData getDocumentDataByFileId(Long docClassId, Long fileId) {
		WfDocument document = FinderFactory.getDocumentFinder().findByFileId(fileId, docClassId);
		if (document == null) {
			return null;
		}
		return fill(new DocumentData(), document);
	}

	@Override
	public <T extends DocumentData> T fill(T documentData, WfDocument document) {
		documentData.setLDocumentId(document.getId());
		documentData.setLDocClassId(document.getDocumentClassId());
		documentData.setLFileId(document.getFile().getId());
		List<IndexData> indexes = new ArrayList<IndexData>();
		for (IndexInfo index : document.getIndexes()) {
			indexes.add(new IndexData(index.getId(), index.getName(), text(index)));
		}
		documentData.setAlIndecies(indexes);
		return documentData;
	}

	private static String text(IndexInfo index) {
		Object value = index.getValue();
		if (value instanceof Date) {
			return new SimpleDateFormat(index.getType() == IndexType.DATE ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format((Date) value);
		}
		return value == null ? null : String.valueOf(value);
	}
}
