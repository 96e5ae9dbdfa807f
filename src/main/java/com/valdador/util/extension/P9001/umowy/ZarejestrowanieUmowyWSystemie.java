/*
 * Workflow tool step that, when the process's document type is "aneks", copies index values from
 * its contract document onto contract documents in other processes with the same numer_umowy. It
 * finds those processes in box_umowy by index and picks the pattern document from the current
 * process. For each other process it rewrites the indexes of documents in the "Umowy" and
 * "Załączniki umów" classes by matching names, saving each through DocumentService. For any other
 * type the method does nothing.
 */
package com.valdador.util.extension.P9001.umowy;

import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.IndexInfo;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessFinder;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class ZarejestrowanieUmowyWSystemie {
	public static Logger log = Logger.getLogger(ZarejestrowanieUmowyWSystemie.class);

	public static void execute(AppParameter transaction, AppParameter processId, AppParameter activityId) {
		log.debug("****** ZarejestrowanieUmowyWSystemie void execute ******");

		String sProcessId = (String) processId.the_value;
		String sActivityId = (String) activityId.the_value;
		ProcessService processService = ServiceFactory.getProcessService();
		ProcessFinder processFinder = FinderFactory.getProcessFinder();
		Map<String, Object> mProcessMap = processService.getProcessContext(sProcessId);
		String sNumerUmowy = (String) mProcessMap.get("numer_umowy");
		String sRodzajDokumentu = (String) mProcessMap.get("rodzaj_dokumentu");

		// rodzaj_dokumentu must be set in the context; a null value makes equals throw.
		if(sRodzajDokumentu.equals("aneks")) {
			java.util.Map<String, Object> indexes = new HashMap<String, Object>();
			indexes.put("numer_umowy", sNumerUmowy);
			java.util.List<com.valdador.pwfl.workflow.process.Process> procesess = processFinder.findByIndexes("box_umowy", indexes, new String[0]);
			DocumentService documentService = ServiceFactory.getDocumentService();
			DocumentFinder documentFinder = FinderFactory.getDocumentFinder();
			Map<String, Object> mProcesMap = null;
			List<WfDocument> documents = documentFinder.getDocumentsFromProcess(sProcessId, new String[0]);
			DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
			Long lClassIdUmowy = documentClassService.getDocumentClass("Umowy", new String[0]).getId();
			Long lClassIdZalacznikiUmow = documentClassService.getDocumentClass("Załączniki umów", new String[0]).getId();
			WfDocument patternDocument = null;
			// The first document of class Umowy in the current process is the pattern; without
			// one, no other process is touched.
			for(WfDocument document : documents) {
				if(lClassIdUmowy.equals(document.getDocumentClassId())) {
					patternDocument = document;
					break;
				}
			}
			if(patternDocument!=null) {
				String sOldProcessId = null;
				List<WfDocument> oldDocuments = null;
				List<IndexInfo> patternIndexes = patternDocument.getIndexes();
				List<IndexInfo> indextesToChange = null;
				for(com.valdador.pwfl.workflow.process.Process processOld : procesess) {
					sOldProcessId = processOld.getProcessId();
					// If the current process is among the matches it is skipped, so its own
					// documents are left as they are.
					if(!sProcessId.equals(sOldProcessId)) {
						oldDocuments = documentFinder.getDocumentsFromProcess(sOldProcessId, new String[0]);
						for(WfDocument document : oldDocuments) {
							if(document.getDocumentClassId().equals(lClassIdUmowy) || document.getDocumentClassId().equals(lClassIdZalacznikiUmow)) {
								document.setIndexes(rewriteIndexByNames(patternIndexes, document.getIndexes()));
								documentService.updateDocument(document);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Mutates indextesToChange in place and returns the same list: each target index takes the
	 * value of the first pattern index with an equal name, unless that value is null or no name
	 * matches. Example: pattern {numer_umowy=A7, kontrahent=X} over target {numer_umowy=A1,
	 * data=D} gives {numer_umowy=A7, data=D}.
	 */
	public static List<IndexInfo> rewriteIndexByNames(List<IndexInfo> patternIndexes, List<IndexInfo> indextesToChange){
		Object indexValue = null;
		String sIndexToChangeName = "";
		String sPatternIndexValue = "";
		for(IndexInfo indexToChang : indextesToChange) {
			// Reset for each target index, so a value found for an earlier name is not carried
			// over to one with no match.
			indexValue = null;
			sIndexToChangeName = indexToChang.getName();
			for(IndexInfo patternIndex : patternIndexes) {
				if(patternIndex.getName().equals(sIndexToChangeName)) {
					indexValue = patternIndex.getValue();
					break;
				}
			}
			if(indexValue!=null) {
				indexToChang.setValue(indexValue);
			}
		}
		return indextesToChange;
	}
}
