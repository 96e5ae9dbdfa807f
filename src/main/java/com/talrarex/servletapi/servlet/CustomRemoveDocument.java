/*
 * Deletes an archived document by its numeric fileId for the given user through
 * ArchiveService.removeDocument. It prints a success status object or, on any exception, a
 * plain-text error object with the exception message.
 */
package com.talrarex.servletapi.servlet;

import com.talrarex.servletapi.archive.ArchiveService;
import com.talrarex.util.Tools;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class CustomRemoveDocument extends HttpServlet 
{
	public static Logger log = Logger.getLogger(CustomRemoveDocument.class);
	private static final long serialVersionUID = 1L;

	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException 
	{
		doGet(req,resp);
	}
	
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException 
	{
		String sFileId = req.getParameter("fileId");
		String userId = req.getParameter("user");
		Long fileId = null;
		
		try
		{
			// A missing fileId is rejected before parsing. A non-numeric one makes Long.valueOf
			// throw, and the catch reports it the same way.
			if(Tools.isNullOrEmpty(sFileId))
				throw new Exception("Nie podano fileId");
			
			fileId = Long.valueOf(sFileId);
			
			ArchiveService as = new ArchiveService();
			as.removeDocument(fileId, userId);

			PrintWriter pw = resp.getWriter();
			pw.print("{status:'success'}"); 
		} 
		catch
		(Exception e) 
		{
			resp.setContentType("text/plain");
			PrintWriter pw = resp.getWriter();
			pw.print("{status:'error',info:'" + e.getMessage() + "'}");

			log.error(e, e);
		}
	}
}
