package com.talrarex.util.FullTextSearch;

import com.valdador.pwfl.archive.WfFile;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;

/**
 * The full-text index entry of an archived file: its file, document and document class ids, its
 * name, the words of its content (read as UTF-8 text from the stream, already uncompressed and
 * decrypted) and of its index values.
 */
public class FileDocument {

	public static Document NewDocument(File f, String physicalID, String documentID, String typeID, InputStream is, WfFile wfFile,
			String indexes) {
		Document doc = ids(physicalID, documentID, typeID, indexes);
		doc.add(new StringField("path", f.getPath(), Field.Store.YES));
		doc.add(new TextField("name", String.valueOf(wfFile.getFileName()), Field.Store.YES));
		doc.add(new TextField("contents", new InputStreamReader(is, StandardCharsets.UTF_8)));
		return doc;
	}

	/**
	 * The entry of a file whose content was read by text recognition.
	 */
	public static Document NewDocumentOCR(String content, String physicalID, String documentID, String typeID, String indexes) {
		Document doc = ids(physicalID, documentID, typeID, indexes);
		doc.add(new TextField("contents", content == null ? "" : content, Field.Store.NO));
		return doc;
	}

	private static Document ids(String physicalID, String documentID, String typeID, String indexes) {
		Document doc = new Document();
		doc.add(new StringField("physical_id", physicalID, Field.Store.YES));
		doc.add(new StringField("document_id", String.valueOf(documentID), Field.Store.YES));
		doc.add(new StringField("type_id", String.valueOf(typeID), Field.Store.YES));
		doc.add(new TextField("indexes", indexes, Field.Store.YES));
		return doc;
	}
}
