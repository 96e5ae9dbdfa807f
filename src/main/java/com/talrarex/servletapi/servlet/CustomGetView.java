/*
 * Returns a view's data as a downloadable XML attachment. The view id, user, start, limit and
 * three exclusion flags come from request parameters. ViewService is configured with the flags and
 * asked for the view with no filter map. JAXB then marshals the ViewData into a buffer, which is
 * copied to the response output stream. An IllegalArgumentException is answered with its message
 * in a text status object; any other exception gets a generic error object.
 */
package com.talrarex.servletapi.servlet;

import com.talrarex.servletapi.util.ServletTools;
import com.talrarex.servletapi.view.ViewData;
import com.talrarex.servletapi.view.ViewService;
import com.talrarex.util.Tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

import org.apache.log4j.Logger;

public class CustomGetView extends HttpServlet
{
	private static Logger log = Logger.getLogger(CustomGetView.class);
	private static final long serialVersionUID = 1L;
	
	 public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException 
	 {
		 doGet(req,resp);
	 }
	 
	 /**
	  * Returns true only for text that Integer.parseInt accepts, so null, empty, non-numeric or
	  * too-large values leave the caller's default in place.
	  */
	 private boolean isInteger(String str)
	 {
		 if(Tools.isNullOrEmpty(str))
			 return false;
		 try
		 {
			 Integer.parseInt(str);
			 return true;
		 }
		 catch(Exception e)
		 {
			 return false;
		 }
	 }
	
	 /**
	  * Any value other than "true" in any letter case, including null, gives false.
	  */
	 private boolean getBoolean(String str)
	 {
		 try
		 {
			 return Boolean.parseBoolean(str);
		 }
		 catch(Exception e)
		 {
			 return false;
		 }		 
	 }
	 
	 public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException 
	 {		 
		String sViewId = req.getParameter("viewId");
		String userId = req.getParameter("user");
		String sStart = req.getParameter("start");
		String sLimit = req.getParameter("limit");
		String sWithoutComments = req.getParameter("withoutComments");
		String sWithoutFiles = req.getParameter("withoutFiles");
		String sWithoutHistory = req.getParameter("withoutHistory");
		
		ServletTools.setServerAddress(req.getLocalAddr());
		ServletTools.setServerPort((req.getServerPort()));
		ServletTools.setContextPath((req.getSession().getServletContext().getContextPath()));
		
		boolean withoutComments = getBoolean(sWithoutComments);
		boolean withoutFiles = getBoolean(sWithoutFiles);
		boolean withoutHistory = getBoolean(sWithoutHistory);
		
		// Both stay -1 unless the parameter parses: start="20" gives 20, while start="" keeps -1.
		int start = -1;
		int limit = -1;
		
		if(this.isInteger(sStart))
			start = Integer.valueOf(sStart);
		if(this.isInteger(sLimit))
			limit = Integer.valueOf(sLimit);
		
		Long viewId = null;
		
		try  
		{
			// An absent viewId stays null and is passed to ViewService as null. A non-numeric one
			// throws NumberFormatException, and the first catch reports its message.
			if(!Tools.isNullOrEmpty(sViewId))
				viewId = Long.valueOf(sViewId);
			
			ViewService vs = new ViewService();
			vs.setWithoutComments(withoutComments);
			vs.setWithoutFiles(withoutFiles);
			vs.setWithoutHistory(withoutHistory);
			
			// null is passed as the filter map, whereas the filtered variant supplies criteria
			// parsed from an uploaded document.
			ViewData view = vs.getViewData(viewId,userId, start, limit,null);
			
			log.debug("Pobieranie danych widoku zakonczono");
			
			JAXBContext jaxbContext = JAXBContext.newInstance(ViewData.class);
			Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
			jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true); 
	        ByteArrayOutputStream bos = new ByteArrayOutputStream(); 
	        
	        jaxbMarshaller.marshal(view, System.out);    
	        
	        jaxbMarshaller.marshal(view, bos); 
			
	        // The content type and length are set before getOutputStream so the headers go out
	        // with the body; the length equals the number of buffered bytes.
	        resp.setContentType("application/xml");         
			resp.setContentLength(bos.size()); 			

			resp.setHeader("Content-Disposition", "attachment; filename=\"" + "view" + ".xml\"" );
					
			
			ServletOutputStream op = null;
		
			op = resp.getOutputStream();			
			byte[] bosArray = bos.toByteArray(); 
			
			for(int i=0;i<bos.size();i++)
				op.write(bosArray[i]);
			
			op.flush();
		}
		catch(IllegalArgumentException e)
		{
			resp.setContentType("text/plain");
			PrintWriter pw = resp.getWriter();
			pw.print("{status:'error',info:'" + e.getMessage() + "'}");
			log.error(e, e);
		}
		catch(Exception e)
		{
			PrintWriter pw = resp.getWriter();
			pw.print("{status:'error',info:'unknow error'}"); 
			log.error(e, e);
		}
	 }
}
