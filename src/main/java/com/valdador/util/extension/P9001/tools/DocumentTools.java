/*
 * Static helpers for archive documents: rendering a template to a PDF stored in the archive,
 * optionally attaching it to a process activity, and copying index values between lists by name.
 * The attach path finds the archived document from the new file id and the id of the named
 * document class.
 */
package com.valdador.util.extension.P9001.tools;

import com.talrarex.CUF.util.extension.DocTemplates2Pdf.PrepeareDoc;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.IndexInfo;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DocumentTools {

	public static WfDocument generatePDFFromTemplateAndAdd(String sPath, String sDocClass, String sProcessId, String sActivityId,  List<Boolean> lWhichTables, List<Boolean> lWhichHeaders) {

		Long fileId = generatePDFFromTemplate(sPath, sDocClass, sProcessId, lWhichTables, lWhichHeaders);
		DocumentService documentService = ServiceFactory.getDocumentService();
		DocumentFinder documentFinder = FinderFactory.getDocumentFinder();
		DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
		DocumentClass documentClass = documentClassService.getDocumentClass(sDocClass);
		
		Long classId = documentClass.getId();

		WfDocument wfDocument = documentFinder.findByFileId(fileId, classId);
		// The attachment is always made as the admin user.
		documentService.attachDocumentToProcess(wfDocument, "admin", sProcessId,
				sActivityId);
		return wfDocument;
	}

	public static Long generatePDFFromTemplate(String sPath, String sDocClass, String sProcessId,  List<Boolean> lWhichTables, List<Boolean> lWhichHeaders) {

		// The two flag lists go to the PDF builder unchanged, together with the @ variables
		// marker.
		Map<String, Object> mOptionalParameters = new HashMap<String, Object>();
		mOptionalParameters.put("whichTables",  lWhichTables);
		mOptionalParameters.put("whichHeaders",  lWhichHeaders);
		mOptionalParameters.put("variablesMarker", "@");
		return PrepeareDoc.createPdfAndSaveInArchive(sPath, sDocClass, sProcessId,
				mOptionalParameters);
	}

	/**
	 * Podmienia indeksy indextesToChange zgodnie z wartosciami z patternIndexes
	 * 
	 * @param patternIndexes
	 * @param indextesToChange
	 */
	public static List<IndexInfo> rewriteIndexByNames(
			List<IndexInfo> patternIndexes, List<IndexInfo> indextesToChange) {
		Object indexValue = null;
		String sIndexToChangeName = "";
		String sPatternIndexValue = "";
		// Targets are changed in place and the same list is returned. The first pattern with an
		// equal name supplies the value, and no match or a null value leaves the target as it was.
		// Example: targets a=1 and b=2 with patterns b=5 and b=7 give a=1 and b=5.
		for (IndexInfo indexToChang : indextesToChange) {
			// Reset for each target so a value found for an earlier target is not carried over.
			indexValue = null;
			sIndexToChangeName = indexToChang.getName();

			for (IndexInfo patternIndex : patternIndexes) {
				if (patternIndex.getName().equals(sIndexToChangeName)) {
					indexValue = patternIndex.getValue();
					break;
				}
			}
			if (indexValue != null) {
				indexToChang.setValue(indexValue);
			}
		}
		return indextesToChange;
	}

}
