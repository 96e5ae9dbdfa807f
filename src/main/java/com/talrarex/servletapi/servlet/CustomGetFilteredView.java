/*
 * Returns a view's data as a downloadable XML document, filtered by criteria sent in an uploaded
 * XML map. Request attributes give the view id, the user, paging values and three flags that
 * exclude comments, files and history. The uploaded document is unmarshalled into MapAttributes
 * and converted into AdvanceSearchVariableTable filters keyed by element name. ViewService builds
 * a ViewData from these inputs. JAXB marshals it into a buffer so the length is known before the
 * bytes are written. Errors are answered as text status objects.
 */
package com.talrarex.servletapi.servlet;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.servletapi.archive.File;
import com.talrarex.servletapi.util.ServletTools;
import com.talrarex.servletapi.view.MapAttributes;
import com.talrarex.servletapi.view.ViewData;
import com.talrarex.servletapi.view.ViewService;
import com.talrarex.util.Tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

public class CustomGetFilteredView extends HttpServlet
{
	private static Logger log = Logger.getLogger(CustomGetFilteredView.class);
	private static final long serialVersionUID = 1L;
	
	 public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException 
	 {
		 doGet(req,resp);
	 }
	 
	 /**
	  * Reports whether str parses as an int. Null, empty, non-numeric and out-of-range input all
	  * give false, so the caller keeps its default.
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
	 * Boolean.parseBoolean accepts "true" in any letter case and returns false for null or any
	 * other text, so "yes" gives false.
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
	 
	 /**
	  * Each DOM element in vars.entries becomes one filter keyed by its tag name. A type attribute
	  * equal to "to" stores the element's text through setValue2; any other type, or a missing one
	  * (getAttribute then returns ""), stores it through setValue. upperCase="true" sets the
	  * uppercase flag to "on". Two elements with the same name each create a new object under one
	  * key, so only the later one is kept.
	  */
	 private Map<String,AdvanceSearchVariableTable> convertXmlToMap(MapAttributes vars)
	 {
		 Map<String, AdvanceSearchVariableTable> filters = new HashMap<String, AdvanceSearchVariableTable>();
			
		 for(Object obj : vars.entries)
		 {
			Element el = (Element)obj;
			AdvanceSearchVariableTable avt = new AdvanceSearchVariableTable();
			 
			if(el.getAttribute("type").equals("to"))
			{
				if(el.getFirstChild()!=null)
					avt.setValue2(el.getFirstChild().getNodeValue());
				 
			}
			else
			{
				if(el.getFirstChild()!=null)
					avt.setValue(el.getFirstChild().getNodeValue());
				 
			}
			if(el.getAttribute("upperCase").equals("true"))
				avt.setUppercase("on");
			
			filters.put(el.getNodeName(), avt);
		 }
		 return filters;
	 }
	 
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException 
	{		 
		String sViewId = (String)req.getAttribute("viewId");
		String userId = (String)req.getAttribute("user");
		String sStart = (String)req.getAttribute("start");
		String sLimit = (String)req.getAttribute("limit");
		String sWithoutComments = (String)req.getAttribute("withoutComments");
		String sWithoutFiles = (String)req.getAttribute("withoutFiles");
		String sWithoutHistory = (String)req.getAttribute("withoutHistory");
		
		// The local address, port and context path are handed to ServletTools through static
		// setters before ViewService runs.
		ServletTools.setServerAddress(req.getLocalAddr());
		ServletTools.setServerPort((req.getServerPort()));
		ServletTools.setContextPath((req.getSession().getServletContext().getContextPath()));
		
		boolean withoutComments = getBoolean(sWithoutComments);
		boolean withoutFiles = getBoolean(sWithoutFiles);
		boolean withoutHistory = getBoolean(sWithoutHistory);
		
		// start and limit stay -1 unless the attribute parses as an integer, so limit="abc" keeps
		// -1.
		int start = -1;
		int limit = -1;
		
		if(this.isInteger(sStart))
			start = Integer.valueOf(sStart);
		if(this.isInteger(sLimit))
			limit = Integer.valueOf(sLimit);
		
		Long viewId = null;
		
		try
		{
			// A viewId that is not a number throws NumberFormatException, which is an
			// IllegalArgumentException, so the first catch prints its message.
			if(!Tools.isNullOrEmpty(sViewId))
				viewId = Long.valueOf(sViewId);
			
			/** 
			 * Get file from request
			 */
			File file = (File)req.getAttribute("document");
			
			/**
			 * Convert xml map to java map
			 */
			JAXBContext context = JAXBContext.newInstance(MapAttributes.class);
			Unmarshaller um = context.createUnmarshaller();
			XMLInputFactory xif = XMLInputFactory.newInstance();
			xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			MapAttributes mVars = (MapAttributes)um.unmarshal(xif.createXMLStreamReader(file.getInputStream()));
			Map<String, AdvanceSearchVariableTable> filters = convertXmlToMap(mVars);
		 
			ViewService vs = new ViewService();
			vs.setWithoutComments(withoutComments);
			vs.setWithoutFiles(withoutFiles);
			vs.setWithoutHistory(withoutHistory);
			
			ViewData view = vs.getViewData(viewId,userId,start,limit,filters);
			
			log.debug("Pobieranie danych widoku zakonczono");
			
			JAXBContext jaxbContext = JAXBContext.newInstance(ViewData.class);
			Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
			jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true); 
	        // Marshalling into a buffer first lets Content-Length be set to the exact byte count
	        // before anything is written.
	        ByteArrayOutputStream bos = new ByteArrayOutputStream(); 
	        
	        jaxbMarshaller.marshal(view, System.out);    
	        
	        jaxbMarshaller.marshal(view, bos); 
			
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
