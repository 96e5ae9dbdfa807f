/*
 * Attaches an uploaded document to a process, reading processId, classId, fileId, user and the
 * File itself from request attributes, which must have been set earlier in the handling of the
 * request. ArchiveService.addFileToProcess returns the new file id or a negative code: -2 becomes
 * a class not found error and -1 a no rights error. On success the id is printed inside a status
 * object.
 */
package com.talrarex.servletapi.servlet;

import com.talrarex.servletapi.archive.ArchiveService;
import com.talrarex.servletapi.archive.File;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class CustomAddDocument extends HttpServlet
{
	private static Logger log = Logger.getLogger(CustomAddDocument.class);
	private static final long serialVersionUID = 1L;
	
	 public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException 
	 {
		 doGet(req,resp);
	 }
	 
	 public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException 
	 {		 
		String processId = (String)req.getAttribute("processId");
		String sClassId = (String)req.getAttribute("classId");
		String sOldFileId = (String)req.getAttribute("fileId");
		String userId = (String)req.getAttribute("user");
		
		/**
		 * Must be object because of null value
		 */
		Long classId=null;
		Long oldFileId=null;
		
		// A blank fileId leaves oldFileId null. A non-numeric fileId or classId makes Long.valueOf
		// throw NumberFormatException here, outside the try, so it propagates out of doGet instead
		// of producing an error object.
		if(StringUtils.isNotBlank(sOldFileId))
		{
			oldFileId = Long.valueOf(sOldFileId);
		}
			
		if(StringUtils.isNotBlank(sClassId))
			classId = Long.valueOf(sClassId);
		
		PrintWriter pw = resp.getWriter();
		Long fileId = null;
		try
		{
			File file = (File)req.getAttribute("document");
			ArchiveService as = new ArchiveService();
			
			fileId = as.addFileToProcess(userId, processId, classId, file, oldFileId);
			log.debug("fileId: " + fileId);
			// fileId is a Long, so comparing it with an int literal unboxes it; a null return
			// would throw NullPointerException, which the general catch reports.
			if(fileId == -2 )
				throw new Exception("class not found");
			if(fileId == -1 )
				throw new Exception("no rights");
			pw.print("{status:'success',info:'"+ fileId +"'}");
		}
		catch(IllegalArgumentException e)
		{
			pw.print("{status:'error',info:'" + e.getMessage() + "'}");
			log.error(e, e);
		}
		catch(Exception e)
		{
			log.error(e, e);
			pw.print("{status:'error',info:'" + e.getMessage() + "'}");
		}
	 }
}
