/*
 * Removes a comment from a process using the processId, user and commentId request parameters,
 * then prints a status object. Only processId is required. The comment id is converted to a long
 * and passed with the user to ProcessService.removeCommentFromProcess. Any exception is logged and
 * answered with its message.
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

public class CustomRemoveComment extends HttpServlet
{
	private static Logger log = Logger.getLogger(CustomRemoveComment.class);
	private static final long serialVersionUID = 1L;
	
	/**
	 * Returns -1 for a missing, empty or non-numeric value ("12a" gives -1), and removal is still
	 * attempted with that id.
	 */
	private long toLong(String str)
	{
		if(Tools.isNullOrEmpty(str))
			return -1;
		
		try
		{
			return Long.valueOf(str);
		}
		catch(Exception e)
		{
			return -1; 
		}		
	}
	
	 public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException 
	 {
		 doGet(req,resp);
	 }
	 
	 public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException 
	 {		 
		String processId = req.getParameter("processId");
		String userId = req.getParameter("user");
		
		String sCommentId = req.getParameter("commentId");
		long commentId = toLong(sCommentId);
		
		try
		{
			if(Tools.isNullOrEmpty(processId))
				throw new Exception("processId is null");
			
			ProcessService ps = new ProcessService();
			ps.removeCommentFromProcess(processId, userId, commentId );			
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
