/*
 * Adds a comment to a process from the processId, comment and user request parameters and prints a
 * small status object as text. POST is routed to the same handler as GET. A missing processId or
 * comment, or any exception thrown by ProcessService, yields an error object carrying the
 * exception message, and the exception is logged.
 */
package com.talrarex.servletapi.servlet;

import com.talrarex.servletapi.process.ProcessService;
import com.talrarex.util.Tools;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class CustomAddComment extends HttpServlet
{
	private static Logger log = Logger.getLogger(CustomAddComment.class);
	private static final long serialVersionUID = 1L;
	
	 public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException 
	 {
		 doGet(req,resp);
	 }
	 
	 public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException 
	 {		 
		String processId = req.getParameter("processId");
		String comment = req.getParameter("comment");
		String userId = req.getParameter("user");
		
		try
		{
			// Only processId and comment are checked; userId is passed on as received, even when
			// the parameter is absent and it is null.
			if(Tools.isNullOrEmpty(processId))
				throw new Exception("processId is null");
			if(Tools.isNullOrEmpty(comment))
				throw new Exception("comment is null");
			
			ProcessService ps = new ProcessService();
			ps.addCommentToProcess(processId, comment, userId );			
			PrintWriter pw = resp.getWriter();
			pw.print("{status:'success'}"); 
		} 
		catch
		(Exception e) 
		{
			PrintWriter pw = resp.getWriter();
			pw.print("{status:'error',info:'" + e.getMessage() + "'}");

			log.error(e, e);
		}
	 }
}
