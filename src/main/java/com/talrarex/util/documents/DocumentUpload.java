/*
 * Stores uploaded document files and their index values, then adds them to full-text search.
 * saveOnDisc writes the stream to disk through UploadFile. The saveIndexes and saveIndexesWithOCR
 * methods look up the DocumentClass for the class id, let FileVersionsManager save the index
 * values or a new version, and pass the resulting document id on to a full-text indexing method.
 * Each save method has a form that takes a SharkTransaction and one that does not, and each
 * indexing method has a form for DocumentClass and one for DocClassTable.
 */
package com.talrarex.util.documents;

import com.talrarex.database.DocClassTable;
import com.talrarex.database.files.FileVersionsManager;
import com.talrarex.util.FullTextSearch.IndexFiles;
import com.talrarex.util.UploadFile;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.database.sequence.SequenceUtils;
import com.valdador.pwfl.util.ServiceFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.api.SharkTransaction;

public class DocumentUpload {

	private static Logger log = Logger.getLogger(DocumentUpload.class);
	
	public static UploadFile saveOnDisc(InputStream is, String sDocClassId, String sFileName) 
	throws IOException, Exception
	{
		// sDocClassId is parsed with Long.valueOf, so a non-numeric id throws before anything is
		// written.
		UploadFile uploadFile = new UploadFile(sFileName, Long.valueOf(sDocClassId));
		
		log.info("Zapis pliku na dysku");
		// The caller keeps ownership of the stream; it is not closed in this method.
		uploadFile.upload(is);
		log.info("Zapisano plik na dysku");

		return uploadFile;
	}
	public static FileVersionsManager.DocumentActionResult saveIndexes(SharkTransaction st, long fileId, String sUserName, 
			String sDocClassId, HashMap<String,Object> documentFormIdxs, boolean saveAsNewVersionIfPossible) 
	throws Exception
	{
		DocumentClassService dcs = ServiceFactory.getDocumentClassService();
		DocumentClass dc = dcs.get(new Long(sDocClassId));
		// Full-text indexing runs only after this call returns, using the document id from its
		// result; if saving throws, nothing is indexed.
		FileVersionsManager.DocumentActionResult dar = FileVersionsManager.saveIndexesOrNewVersion(st, fileId, sUserName, sDocClassId, 
				documentFormIdxs, dc, saveAsNewVersionIfPossible);
		setFullIndexSearch(fileId, dar.getDocumentId(), dc);
		
		return dar;
	}
	
	/**
	 * Pełnotekstowe indeksowanie.
	 * @param fileId
	 * @param documentId
	 * @param docClassTable
	 * @throws Exception
	 */
	public static void setFullIndexSearch(long fileId, long documentId, DocumentClass docClassTable) throws Exception {
		
		log.info("Pełnotekstowe indeksowanie pliku");
		// jesli jest zaznaczony checkbox indeksowanie w rodzaju dokumentu
		
		if (docClassTable.isIndexing()) {
			// Reached only when isIndexing() is true; otherwise the method just logs and returns.
			String sDocClassId = docClassTable.getId().toString();

			// After the file is added, the per-class sequence is advanced once, for example
			// "ssequencer_indexedfiles_42" for class 42. Its returned value is not used, and
			// classes without indexing never touch it.
			IndexFiles.addFile(Long.valueOf(fileId), String.valueOf(documentId), sDocClassId);
			// zwiekszam sekwencje wyjatkowo, tzn. wtedy, gdy rzeczywiscie
			// indeksuje dany plik
			SequenceUtils.getNextSequenceValue("ssequencer_indexedfiles_" + sDocClassId);
		}
		
	}
	
	/**
	 * Same steps as the transactional overload, but FileVersionsManager is called without a
	 * SharkTransaction.
	 */
	public static FileVersionsManager.DocumentActionResult saveIndexes(long fileId, String sUserName, 
			String sDocClassId, HashMap<String,Object> documentFormIdxs, boolean saveAsNewVersionIfPossible) 
	throws Exception
	{
		DocumentClassService dcs = ServiceFactory.getDocumentClassService();
		DocumentClass dc = dcs.get(new Long(sDocClassId));
		FileVersionsManager.DocumentActionResult dar = FileVersionsManager.saveIndexesOrNewVersion(fileId, sUserName, sDocClassId, 
				documentFormIdxs, dc, saveAsNewVersionIfPossible);
		setFullIndexSearch(fileId, dar.getDocumentId(), dc);
		
		return dar;
	}
	
	/**
	 * Indexing here is on only when getDocClassIndex() equals "true" exactly: compareTo is
	 * case-sensitive, so "TRUE" or "yes" leaves the file unindexed, and a null value throws
	 * NullPointerException.
	 */
	public static void setFullIndexSearch(long fileId, long documentId, DocClassTable docClassTable) throws Exception {
		
		log.info("Pełnotekstowe indeksowanie pliku");
		// jesli jest zaznaczony checkbox indeksowanie w rodzaju dokumentu
		
		if (docClassTable.getDocClassIndex().compareTo("true") == 0) {
			String sDocClassId = docClassTable.getId().toString();

			IndexFiles.addFile(Long.valueOf(fileId), String.valueOf(documentId), sDocClassId);
			// zwiekszam sekwencje wyjatkowo, tzn. wtedy, gdy rzeczywiscie
			// indeksuje dany plik
			SequenceUtils.getNextSequenceValue("ssequencer_indexedfiles_" + sDocClassId);
		}
		
	}
	
	/**
	 * Same as saveIndexes, but the full-text entry is built by IndexFiles.addFileOCR from the
	 * supplied OCR text and from the same form index map given to FileVersionsManager.
	 */
	public static FileVersionsManager.DocumentActionResult saveIndexesWithOCR(SharkTransaction st, long fileId, String sUserName, 
			String sDocClassId, HashMap<String,Object> documentFormIdxs, boolean saveAsNewVersionIfPossible, String sOCRContent) 
	throws Exception
	{
		DocumentClassService dcs = ServiceFactory.getDocumentClassService();
		DocumentClass dc = dcs.get(new Long(sDocClassId));
		FileVersionsManager.DocumentActionResult dar = FileVersionsManager.saveIndexesOrNewVersion(st, fileId, sUserName, sDocClassId, 
				documentFormIdxs, dc, saveAsNewVersionIfPossible);
		setFullIndexSearchWithOCR(fileId, dar.getDocumentId(), dc, sOCRContent, documentFormIdxs);
		
		return dar;
	}
	
	/**
	 * The generic key type lets callers pass any index map; the class's index path and the ids as
	 * strings go to addFileOCR together with the OCR text.
	 */
	public static <T> void setFullIndexSearchWithOCR(long fileId, long documentId, DocumentClass docClassTable, String sOCRContent, Map<T, Object> documentIdxs) throws Exception {
		
		log.info("Pełnotekstowe indeksowanie pliku");
		// jesli jest zaznaczony checkbox indeksowanie w rodzaju dokumentu
		
		if (docClassTable.isIndexing()) {
			String sDocClassId = docClassTable.getId().toString();

			IndexFiles.addFileOCR(docClassTable.getIndexPath(), sOCRContent, String.valueOf(fileId), String.valueOf(documentId), sDocClassId, documentIdxs);
			// zwiekszam sekwencje wyjatkowo, tzn. wtedy, gdy rzeczywiscie
			// indeksuje dany plik
			SequenceUtils.getNextSequenceValue("ssequencer_indexedfiles_" + sDocClassId);
		}
		
	}
	
	/**
	 * Form of the OCR save that runs without a SharkTransaction.
	 */
	public static FileVersionsManager.DocumentActionResult saveIndexesWithOCR(long fileId, String sUserName, 
			String sDocClassId, HashMap<String,Object> documentFormIdxs, boolean saveAsNewVersionIfPossible, String sOCRContent) 
	throws Exception
	{
		DocumentClassService dcs = ServiceFactory.getDocumentClassService();
		DocumentClass dc = dcs.get(new Long(sDocClassId));
		FileVersionsManager.DocumentActionResult dar = FileVersionsManager.saveIndexesOrNewVersion(fileId, sUserName, sDocClassId, 
				documentFormIdxs, dc, saveAsNewVersionIfPossible);
		setFullIndexSearchWithOCR(fileId, dar.getDocumentId(), dc, sOCRContent, documentFormIdxs);
		return dar;
	}
	
	/**
	 * Mirrors the DocumentClass version, reading the switch from the "true" string and the index
	 * path from getDocClassIndexPath().
	 */
	public static <T> void setFullIndexSearchWithOCR(long fileId, long documentId, DocClassTable docClassTable, String sOCRContent, Map<T, Object> documentIdxs) throws Exception {
		
		log.info("Pełnotekstowe indeksowanie pliku");
		// jesli jest zaznaczony checkbox indeksowanie w rodzaju dokumentu
		
		if (docClassTable.getDocClassIndex().compareTo("true") == 0) {
			String sDocClassId = docClassTable.getId().toString();

			IndexFiles.addFileOCR(docClassTable.getDocClassIndexPath(), sOCRContent, String.valueOf(fileId), String.valueOf(documentId), sDocClassId, documentIdxs);
			// zwiekszam sekwencje wyjatkowo, tzn. wtedy, gdy rzeczywiscie
			// indeksuje dany plik
			SequenceUtils.getNextSequenceValue("ssequencer_indexedfiles_" + sDocClassId);
		}
		
	}
	
	/**
	 * Metoda sprawdza, czy przekazany jej parametr sDescr jest pusty. Jesli jest powraca nazwę rodzaju doumentu o podanym id
	 * @param sDescr
	 * @param sDocClassId
	 * @return
	 * @throws Exception
	 */
	public static String createFileDescription(String sDescr, String sDocClassId) throws Exception
	{
		// StringUtils.isEmpty treats only null and "" as empty, so a description of " " is
		// returned unchanged, while null falls through to the class name lookup.
		if (!StringUtils.isEmpty(sDescr))
			return sDescr;
		
		// The class id is needed only on this path; when a description is given, sDocClassId is
		// never parsed.
		DocumentClassService dcs = ServiceFactory.getDocumentClassService();
		DocumentClass dc;
		dc = dcs.get(new Long(sDocClassId));
		return dc.getName();
	}
}
