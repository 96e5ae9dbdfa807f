package com.talrarex.servlet.extension.P0031.kredyt;

import com.talrarex.database.DBManagement;
import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.IndexInfo;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.ajaxtags.xml.AjaxXmlBuilder;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfservice.ExecutionAdministration;

public class P0031SearchingArchive extends HttpServlet {
	public static Logger          log = Logger
                                               .getLogger(P0031SearchingArchive.class);

	/**
	 * Destruction of the servlet. <br>
	 */
	public void destroy() {
		super.destroy();
	}

	/**
	 * The doGet method of the servlet. <br>
	 * 
	 * This method is called when a form has its tag value method equals to get.
	 * 
	 * @param request
	 *            the request send by the client to the server
	 * @param response
	 *            the response send by the server to the client
	 * @throws ServletException
	 *             if an error occurred
	 * @throws IOException
	 *             if an error occurred
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response)
	        throws ServletException, IOException {

		response.setContentType("text/html");
		PrintWriter out = response.getWriter();
		out.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">");
		out.println("<HTML>");
		out.println("  <HEAD><TITLE>A Servlet</TITLE></HEAD>");
		out.println("  <BODY>");
		out.print("    This is ");
		out.print(this.getClass());
		out.println(", using the POST method");
		out.println("  </BODY>");
		out.println("</HTML>");
		out.flush();
		out.close();
	}

	/**
	 * The doPost method of the servlet. <br>
	 * 
	 * This method is called when a form has its tag value method equals to post.
	 * 
	 * @param request
	 *            the request send by the client to the server
	 * @param response
	 *            the response send by the server to the client
	 * @throws ServletException
	 *             if an error occurred
	 * @throws IOException
	 *             if an error occurred
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response)
	        throws ServletException, IOException {

		PrintWriter printWriter = null;
		
		AjaxXmlBuilder ajaxXmlBuilder = new AjaxXmlBuilder();

		
		String sProcessId = request.getParameter("param");

		String sActivityId = request.getParameter("param1");

		String nazwyDokumentow = request.getParameter("param2");
		
		// jesli jest podana lista dokumentow to uruchammiamy proces kontroli
		if (nazwyDokumentow != null && !nazwyDokumentow.equals(""))
		{
						
			SharkTransaction st = null;
			
			try 
			{
				st = Shark.getInstance().createTransaction();
				
	    		String username = Shark.getInstance().getProperties()
                					   		   .getProperty("SchedulerToolAgent.sharkUsername").replaceAll("[\"]",
                					   				   "");
		
		    	String password = Shark.getInstance().getProperties()
												   .getProperty("SchedulerToolAgent.sharkPassword").replaceAll("[\"]",
													 "");
		    	
		    	ExecutionAdministration ea = Shark.getInstance().getAdminInterface().
		    											getExecutionAdministration();
		    	ea.connect(st, username, password, "KlientTestowy", null);
		    	
		    	WfActivity currentActivity = ea.getActivity(st, sProcessId, sActivityId);
		    	
		    	currentActivity.process_context(st);
		    	
		    	new DBManagement();
		    	
		    	String[] dokumentyWymagane = nazwyDokumentow.split(",");
		    	
		    	Boolean[] dokumentyPodlaczone = new Boolean[nazwyDokumentow.split(",").length];
		    			
		    	ArrayList<Long> dokumentyPodpieteList = new ArrayList<Long>();
		    	
		    	DocumentFinder documentFinder = FinderFactory.getDocumentFinder();
		    	
		    	ServiceFactory.getDocumentService();
		    	
		    	List<WfDocument> documentsFromCurrentActivity = documentFinder
				.getDocumentsFromActivity(sProcessId, sActivityId, new String[] {});
		    			    		    	
		    	for (int i = 0; i<documentsFromCurrentActivity.size(); i++ )
				{
					WfDocument currentWfDocument = documentsFromCurrentActivity.get(i);
					
					Long docId = currentWfDocument.getId();
					
					dokumentyPodpieteList.add(docId);
				}	    	
		    	Long[] dokumentyPodpiete = dokumentyPodpieteList.toArray(new Long[dokumentyPodpieteList.size()]);
		    	
		    	// ustawiamy na false wszystkie alerty
		    	for (int i = 0; i<dokumentyPodlaczone.length; i++)
		    	{
		    		dokumentyPodlaczone[i] = false;
		    	}
		    	
		    	
		    	
		    	DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
		    	
		    	DocumentClass zalacznikiKredytowKupieckich = 
		    		documentClassService.getDocumentClass("Załączniki kredytów kupieckich", 
		    				new String[]{"indexes"});
		    	
		    	Long docClassId = zalacznikiKredytowKupieckich.getId();
		    			    	
						    	
		    	// dla kazdej wartosci z tabli dokumentow podlaczonych do obecnej aktywnosci sprawdzamy jaki to typ dokumentu
		    	for (int i = 0; i < dokumentyPodpiete.length; i++)
		    	{
		    		
		    		if (!dokumentyPodpiete[i].equals(""))
		    		{
		    			Long lDocId = dokumentyPodpiete[i].longValue();
		    			
		    			WfDocument dd = documentFinder.getDocument(lDocId, docClassId);
		    			
		    			// jesli dokument nalezy do interesujacej nas klasy dokumentu
		    			if (dd != null)
		    			{		    			
			    			List<IndexInfo> indexesInfo = dd.getIndexes();
			    					
			    			String typDokumentu = "";
			    			for (int j=0; j<indexesInfo.size(); j++)
			    			{
			    				IndexInfo currentIndexInfo = indexesInfo.get(j);
			    				
			    				String indexName = currentIndexInfo.getName();
			    				
			    				if (!indexName.equals("Typ dokumentu"))
			    					continue;
			    				else
			    				{
			    					String sCurrentDocumentType = String.valueOf(currentIndexInfo.getValue());
			    					
			    					if (!sCurrentDocumentType.equals("") &&
											!sCurrentDocumentType.equals("null"))
			    					{
			    						typDokumentu = sCurrentDocumentType;
			    					}	
									
			    					break;
			    				}
		    				
			    			}
			    												    			
			    			if (!typDokumentu.equals(""))
			    			{
			    				for (int j = 0; j < dokumentyWymagane.length; j++)
			    				{
			    					if (typDokumentu.equals(dokumentyWymagane[j]))
			    					{
			    						dokumentyPodlaczone[j] = true;
			    									    						
			    						break;
			    					}
			    				}
			    			}
		    			}
		    		}
		    			
		    	}
		    	
		    	String message = "";
		    	Boolean czyWszystkie = true;
		    	
		    	for (int i = 0; i < dokumentyPodlaczone.length; i ++)
		    	{
		    		if (dokumentyPodlaczone[i] == false)
		    		{
		    			czyWszystkie = false;
		    			
		    			message += dokumentyWymagane[i] + ", ";
		    		}
		    	}
		    	
		    	if (czyWszystkie)
		    	{
			    	ajaxXmlBuilder.addItem("message", "OK");
		    	}
		    	else
		    	{
		    		message = message.substring(0,message.length()-2);
		    		
			    	ajaxXmlBuilder.addItem("message", message);
		    	}
		    	
			}
			catch (Exception e)
			{
				log.error(e.getMessage(), e);
				
				ajaxXmlBuilder = new AjaxXmlBuilder();
			}
			finally
			{
				if (st != null)
				{
					SharkFunctions.ClearSharkTransaction(st);
				}
			}
		}
		else
		{
			ajaxXmlBuilder.addItem("message", "OK");
		}	
		
		
		response.setContentType("text/xml");
		response.setCharacterEncoding("UTF-8");
		
		printWriter = response.getWriter();
		
		String sAjaxResponse = ajaxXmlBuilder.toString();
		
		printWriter.print(sAjaxResponse);
		
	}

}
