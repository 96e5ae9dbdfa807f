/*
 * Stores an uploaded file as a new archive document in a given class and returns the stored file's
 * id, and also holds helpers for editing comma-separated id lists and collecting a file's index
 * values. store looks up the document class, builds a document definition from the file's name,
 * description and stream plus the uploader and process, with an empty index map, and hands it to
 * the document service. The helpers share no state beyond the logger.
 */
package com.talrarex.servletapi.archive;

import com.talrarex.database.DBManagement;
import com.talrarex.database.DocClassTable;
import com.talrarex.database.files.ExtendedDocumentData;
import com.talrarex.database.files.FileVersionsManager;
import com.talrarex.util.DocumentData;
import com.talrarex.util.IndexData;
import com.talrarex.util.Tools;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.archive.util.DocumentDefinition;
import com.valdador.pwfl.util.ServiceFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class FileManagerWrapper {

	private static Logger log = Logger.getLogger(FileManagerWrapper.class);
	
	/**
	 * classId must name an existing class, since documentClass is dereferenced without a null
	 * check; oldFileId is accepted but not read here.
	 */
	public Long store(File file, Long classId, String uploaderUserId, String processId, Long oldFileId) throws IOException, Exception {
		
		DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
		DocumentService documentService = ServiceFactory.getDocumentService();
		
		DocumentClass documentClass = documentClassService.get(classId);
			
		ServiceFactory.getArchiveStorageService().getDirectoryPath(documentClass.getDirectory());
		
		Map<Long, Object> idx = new HashMap<Long, Object>();
		
		DocumentDefinition definition = new DocumentDefinition();
		definition.setDocumentClassId(documentClass.getId());
		definition.setFileName(file.getFileName());
		definition.setDescription(file.getDescription());
		definition.setUserName(uploaderUserId); 
		// The index map is empty, so the document is added with no index values.
		definition.setIndexes(idx);
		definition.setInputStream(file.getInputStream());
		definition.setProcessId(processId);
		WfDocument document = documentService.addDocument(definition);
		
		
		// Returns the id of the stored file object, not of the WfDocument itself.
		return document.getFile().getId();
		
	}
	
	/**
	 * Metoda usuwająca podane id z listy id rozdzielonych przecinkami
	 * @param docIds - lista id dokumentów rozdzielonych przecinkami
	 * @param id - id do usunięcia z listy
	 * @return String
	 */
	private String removeDocId(String docIds, Long id) {
		// Example: docIds "3,7,12" with id 7 keeps "3" and "12" and returns "3,12"; every entry
		// equal to id is dropped, and an empty result stays "".
		String[] ids = docIds.split(",");
		String ret = "";
		
		String sId = String.valueOf(id);
		
		for (String docId : ids) {
			if (!sId.equals(docId)) {
				ret += docId + ",";
			}
		}
		
		if (ret.length() > 0) {
			// Trims the trailing comma added after the last kept id.
			ret = ret.substring(0, ret.length()-1);
		}
		return ret;
	}
	
	/**
	 * Metoda pobierająca indeksy pliku
	 * @param fileId - id pliku
	 * @return HashMap[String,Object]
	 * @throws Exception
	 */
	private Map<String, Object> getFileIndexes(Long fileId) throws Exception {
		ArrayList<IndexData> allIndecies = null;
		DBManagement dbm = new DBManagement();
		FileVersionsManager fvm = null;
		Map<String, Object> hm = new HashMap<String, Object>();
		try{
			allIndecies = null;
			ArrayList<DocClassTable> docClasses = dbm.GetAllDocClasses();
			ExtendedDocumentData edd = null;
			long thisDocClassId;
			DocumentData documentData;
			fvm = new FileVersionsManager();
			// Searches each document class for the newest version of the file under the "admin"
			// user, and stops at the first class whose found version reports that same class id.
			if(docClasses!=null && docClasses.size()>0){
				for(DocClassTable docClass : docClasses){
					if(docClass==null) continue;
					Long lDocClassId = docClass.getId();
					if(lDocClassId==null) continue;
										
					edd = fvm.findNewestVersion(fileId, "admin", lDocClassId.toString());
					if(edd==null) continue;
					thisDocClassId = edd.getLDocClassId();
					// thisDocClassId is a primitive long, so lDocClassId is unboxed and the values
					// are compared, not references.
					if(thisDocClassId == lDocClassId){
						documentData = dbm.GetDocument(lDocClassId.toString(), String.valueOf(edd.getLDocumentId()));
						allIndecies = (ArrayList<IndexData>) documentData.getAlIndecies();
						break;
					}
				}
				
				for(IndexData idx: allIndecies){
					String idxId = String.valueOf(idx.getId());
					String idxValue = idx.getValue();
					// Indexes with an empty id or value are skipped and never reach the map.
					if(Tools.isNullOrEmpty(idxId) || Tools.isNullOrEmpty(idxValue)) {
						continue;
					}
					hm.put(idxId, idxValue);
				}
			}			
		} 
		catch(Exception e) {
			log.error(e.getMessage(),e);
			// Logs and rethrows the same exception, so callers still see the failure.
			throw e;
		} 
        return hm;		
	}
	
}
