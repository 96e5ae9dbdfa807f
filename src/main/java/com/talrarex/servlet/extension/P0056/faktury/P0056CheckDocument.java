/*
 * Tells an AJAX caller whether the current workflow activity has a document of a given class
 * attached. doGet and doPost share one path: the attached ids are read from the activity context
 * and each is looked up in the named document class. The outcome is returned as message TRUE,
 * FALSE or ERROR.
 */
package com.talrarex.servlet.extension.P0056.faktury;

import com.talrarex.database.DBManagement;
import com.talrarex.util.DocumentData;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.ActivityService;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ajaxtags.xml.AjaxXmlBuilder;
import org.apache.log4j.Logger;

public class P0056CheckDocument extends HttpServlet {

	public static Logger log = Logger.getLogger(P0056CheckDocument.class);
	
	/**
	 * Destruction of the servlet. <br>
	 */
	public void destroy() 
	{
		super.destroy();
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		doPost(request, response);
	}
	
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		PrintWriter printWriter = null;
		AjaxXmlBuilder ajaxXmlBuilder = new AjaxXmlBuilder();
		
		String processId = request.getParameter("processId");
		String activityId = request.getParameter("activityId");
		String nazwaKlasy = request.getParameter("klasa");

		// The helper returns a three-state Boolean, so null must be tested before the else-if
		// unboxes it.
		Boolean czyDokumentPodlaczono = czyPodlaczonoDokument(processId,activityId,nazwaKlasy);
		if(czyDokumentPodlaczono == null)
		{
			ajaxXmlBuilder.addItem("message", "ERROR");
		}
		else if(czyDokumentPodlaczono)
		{
			ajaxXmlBuilder.addItem("message", "TRUE");
		}
		else
		{
			ajaxXmlBuilder.addItem("message", "FALSE");
		}

		response.setContentType("text/xml");
		printWriter = response.getWriter();
		String sAjaxResponse = ajaxXmlBuilder.toString();
		printWriter.print(sAjaxResponse);
	}
	
	/**
	 * Returns true for the first attached id found in the class, false when none is found, and
	 * null when anything throws, for example on a missing DocIds entry or an unknown class name.
	 */
	private static Boolean czyPodlaczonoDokument(String processId, String activityId, String nazwaKlasy)
	{
		Boolean answer = null;
		try
		{
			ActivityService activityService = ServiceFactory.getActivityService();
			Map<String, Object> activityContextMap = activityService.getActivityContext(processId, activityId);
			String docIds = (String)activityContextMap.get("DocIds");
			
			// DocIds is a comma-separated list. A value such as "12,,34" yields an empty middle
			// entry, which the loop skips.
			String[] dokumentyPodpiete = docIds.split(",");
			
			DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
			DocumentClass dc = documentClassService.getDocumentClass(nazwaKlasy);
			String docClassId = dc.getId().toString();
			
			for(int i = 0; i<dokumentyPodpiete.length; i++)
			{
				if(!dokumentyPodpiete[i].equals(""))
				{
					// A non-null result means the file id exists among the documents of that
					// class, which is enough to stop searching and return at once.
					DocumentData dd = DBManagement.GetDocumentByFileId(docClassId, dokumentyPodpiete[i]);
					if(dd != null)
					{
						answer = true;
						return answer;
					}
				}
			}
			answer = false;
		}
		catch (Exception e)
		{
			log.error(e.getMessage(),e);
		}	
		return answer;
	}

}
