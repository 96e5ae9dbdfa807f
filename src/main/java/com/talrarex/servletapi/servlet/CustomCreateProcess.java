/*
 * Starts a new process instance from a process definition id and an uploaded XML document, both
 * taken from request attributes along with the user id. JAXB unmarshals the document into a
 * Process, and its variable map is passed to ProcessService.createProcessWithCheckRights. The
 * returned process id is printed in a success status object. Any exception, including a missing
 * definition id or a malformed document, is logged and reported as an error object with its
 * message.
 */
package com.talrarex.servletapi.servlet;

import com.talrarex.servletapi.archive.File;
import com.talrarex.servletapi.process.ProcessService;
import com.talrarex.util.Tools;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;

public class CustomCreateProcess extends HttpServlet
{
	private static Logger log = Logger.getLogger(CustomCreateProcess.class);
	private static final long serialVersionUID = 1L;
	
	 public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException 
	 {
		 doGet(req,resp);
	 }
	 
	 public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException 
	 {		 
		 String processDefId = (String)req.getAttribute("processDefId");
		 String userId = (String)req.getAttribute("user");
		 
		 log.debug("processDefId: "+processDefId);
		 log.debug("userId: "+userId);
		 PrintWriter pw = resp.getWriter();
		 
		 try
		 {
			 if(Tools.isNullOrEmpty(processDefId))
				throw new Exception("processdDefId is null");
			 
			 // If the attribute is absent, file is null and getInputStream below throws
			 // NullPointerException, which is reported as an error.
			 File file = (File)req.getAttribute("document");
			 
			 ProcessService ps = new ProcessService();
			 
			 JAXBContext context = JAXBContext.newInstance(com.talrarex.servletapi.process.Process.class);
			 Unmarshaller um = context.createUnmarshaller();
			 XMLInputFactory xif = XMLInputFactory.newInstance();
			 // DTD support and external entity resolution are switched off on the StAX factory
			 // before the reader is created, so the unmarshaller works only on the content of the
			 // document itself.
			 xif.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
			 xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			 XMLStreamReader xsr = xif.createXMLStreamReader(file.getInputStream());
			 com.talrarex.servletapi.process.Process process = (com.talrarex.servletapi.process.Process)um.unmarshal(xsr);
			 
			 log.debug("process: "+process);
			 log.debug("variablesSize: "+process.getMVariables().size());
			 for(String key : process.getMVariables().keySet())
			 {
				 log.debug(key+"="+process.getMVariables().get(key));
			 }
			 
			 String processId = ps.createProcessWithCheckRights(processDefId, userId, process.getMVariables());
			 
			 pw.print("{status:'success',info:'"+ processId +"'}");
			 return;
		 }
		 catch(Exception e)
		 {
			 log.error(e, e);
			 pw.print("{status:'error',info:'" + e.getMessage() + "'}");			 
		 }
		 
	 }
}
