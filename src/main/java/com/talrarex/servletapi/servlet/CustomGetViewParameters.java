/*
 * Returns the parameters of a saved view as an XML attachment after two checks: the view must
 * exist in the database, and the user must have rights to it. ViewService.getViewParams supplies a
 * MapAttributes, and JAXB marshals it into a buffer that is copied to the response. A failed check
 * throws IllegalArgumentException, whose message is printed as a text status object; any other
 * exception gives a generic error.
 */
package com.talrarex.servletapi.servlet;

import com.talrarex.database.DBManagement;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.servletapi.util.ViewParam;
import com.talrarex.servletapi.view.MapAttributes;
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

public class CustomGetViewParameters extends HttpServlet
{
	private static Logger log = Logger.getLogger(CustomGetViewParameters.class);
	private static final long serialVersionUID = 1L;
	
	 public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException 
	 {
		 doGet(req,resp);
	 }
	 
	 public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException 
	 {		 
		String sViewId = req.getParameter("viewId");
		String userId = req.getParameter("user");		
		
		Long viewId = null;
		
		try  
		{
			if(!Tools.isNullOrEmpty(sViewId))
				viewId = Long.valueOf(sViewId);
			
			ViewService vs = new ViewService();
			DBManagement dbm = new DBManagement();
			// String.valueOf on a null viewId gives the text "null", so a request without viewId
			// is looked up under that string.
			UserSearchViewTable view = dbm.getUserSearchView(String.valueOf(viewId));
			if(view==null)
			{
				throw new IllegalArgumentException("view not found");
			}
			
			// The existence check runs first, so an unknown view reports "view not found" before
			// rights are considered.
			if(!ViewService.checkRightsToView(userId, viewId))
			{
				throw new IllegalArgumentException("no rights");
			}
			
			MapAttributes vars = vs.getViewParams(viewId);
			
			log.debug("Pobieranie danych widoku zakonczono");
			
			// ViewParam is listed alongside MapAttributes so that JAXB can marshal any ViewParam
			// instances the map holds.
			JAXBContext jaxbContext = JAXBContext.newInstance(MapAttributes.class, ViewParam.class);
			Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
			jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true); 
	        ByteArrayOutputStream bos = new ByteArrayOutputStream(); 
	        
	        jaxbMarshaller.marshal(vars, System.out);    
	        
	        jaxbMarshaller.marshal(vars, bos); 
			
	        resp.setContentType("application/xml");         
			resp.setContentLength(bos.size()); 			

			resp.setHeader("Content-Disposition", "attachment; filename=\"" + "view" + ".xml\"" );
					
			
			ServletOutputStream op = null;
		
			op = resp.getOutputStream();			
			byte[] bosArray = bos.toByteArray(); 
			
			// Bytes are copied one at a time up to bos.size(), which equals the array length.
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
