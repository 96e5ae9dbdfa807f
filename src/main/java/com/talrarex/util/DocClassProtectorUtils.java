package com.talrarex.util;

import com.valdador.pwfl.administration.archive.DocumentClassProtectionService;
import com.valdador.pwfl.administration.archive.DocumentClassRightInfo;
import com.valdador.pwfl.util.SpringContext;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

/**
 * The rights of the users and groups to a document class, as its rights page shows them.
 */
public class DocClassProtectorUtils
{
	/**
	 * The users' rights to the document class, then the groups': each with its level (read, modify,
	 * delete, or none), whether it may add documents in the archive and in a process, print and see
	 * all documents, and whether conditions narrow it (the texts "true" and "false").
	 */
	public static ArrayList<DocClassProtection> getUserRightList(HttpServletRequest request, String sDocClassId, String sProtectionSource)
	{
		ArrayList<DocClassProtection> alRights = new ArrayList<DocClassProtection>();
		for (DocumentClassRightInfo right : SpringContext.getBean(DocumentClassProtectionService.class)
				.getDocumentClassRights(Long.valueOf(sDocClassId)))
		{
			String sLevel = right.getRightLevel() == null ? "none" : right.getRightLevel().subPath;
			DocClassProtection protection = new DocClassProtection(right.getResourceName(), sLevel,
					String.valueOf(right.isCanAddDocumentInArchive()));
			protection.setDocclassId(sDocClassId);
			protection.setIsGroup(String.valueOf(right.isGroup()));
			protection.setAddDocumentInProcess(String.valueOf(right.isCanAddDocumentInProcess()));
			protection.setPrintingRights(String.valueOf(right.isCanPrint()));
			protection.setShowAllDocumentsRight(String.valueOf(right.isCanShowAllDocuments()));
			protection.setConditionalRights(String.valueOf(right.getConditions() != null && !right.getConditions().isEmpty()));
			alRights.add(protection);
		}
		return alRights;
	}
}
