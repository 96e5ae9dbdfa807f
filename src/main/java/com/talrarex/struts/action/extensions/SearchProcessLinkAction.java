/*
 * Looks up an invoice workflow process from request parameters and answers with a line-based text
 * report. Each parameter's first value becomes a search criterion. The process definition comes
 * from `procDefId` within the XPDL package "FarmFrites". Two `ProcessData.search` calls follow:
 * one returns booking rows stored as Dekret0, Dekret1 and so on, and one returns task history
 * stored as Histor0, Histor1 and so on. `BuildResponse` then turns these into "key:fields" lines
 * and appends the stored comments of every distinct process found.
 */
package com.talrarex.struts.action.extensions;

import com.talrarex.util.AdvanceSearchResult;
import com.talrarex.util.AdvanceSearchResult.AdvanceVariable;
import com.talrarex.util.XpdlPackageManager;
import com.talrarex.util.workflowData.ProcessData;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.Comment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

public class SearchProcessLinkAction extends Action{

	/**
	 * The logger is looked up by this name rather than by the class.
	 */
	public static Logger log = Logger.getLogger("MojLog");
	
	  public ActionForward execute(ActionMapping mapping,
              ActionForm form,
              HttpServletRequest request,
              HttpServletResponse response) 
	  {
		  log.debug("***************SearchProcessLinkAction*****************");
		 
		  // Each value is an array, because a parameter can repeat.
		  Map<String, String[]> map = request.getParameterMap();
		  
		  Set<Map.Entry<String, String[]>> set = null;
 	      Iterator<Map.Entry<String, String[]>> iter = null;
		  
 	      HashMap<String,String> hmAdSearchVar = new HashMap<String,String>();
 	      
 	     // Keys are Dekret0 to DekretN-1 in result order, and `BuildResponse` reads them back by
 	     // counting.
 	     HashMap<String,HashMap<String,String>> hmFirstSearchRes = 
 	    		 new HashMap<String,HashMap<String,String>>();
 	     
 	     // Keys are Histor0 to HistorN-1, one per result of the task search.
 	     HashMap<String,ArrayList<AdvanceVariable>> hmSecSearchRes = 
 	    		 new HashMap<String,ArrayList<AdvanceVariable>>();
 	     
 	     
 	    ArrayList <AdvanceSearchResult> alResult = null;
 		Iterator<AdvanceSearchResult> alResultIter = null;
 		String strResult = "";
 		ArrayList<String> alProcessIds = new ArrayList<String>();
 		
 		ArrayList<String> activeProcVar = new ArrayList<String>();
 		ArrayList<String> activeDefVar = new ArrayList<String>();
 		WorkflowProcess wp = null;
 	    	
 		
		try 
		{
				  org.enhydra.shark.xpdl.elements.Package pack = XpdlPackageManager.getInstance().getPackage("FarmFrites");
		    	  ProcessData pd = new ProcessData();
				  set = map.entrySet();
				  iter = set.iterator();
				  
				  // With no parameters, nothing is written, because the outer catch only logs.
				  if(map.isEmpty())
				  {
					  throw new Exception("variable process map is empty");
				  }
				  
				  while(iter.hasNext())
				  {
					  Map.Entry<String, String[]> n = iter.next();
					  String key = n.getKey();
					  String[] val = n.getValue();
					  // Only the first value of a repeated parameter is used.
					  hmAdSearchVar.put(key,val[0]);
					 
				  }
				  
				
					// `procDefId` picks the definition and also stays in the map, so it goes into
					// both searches as a criterion.
					wp = pack.getWorkflowProcess(hmAdSearchVar.get("procDefId"));
				  
				
				// ====================================================
				//szukanie procesu po zmiennych procesu
				// ====================================================
				
				activeProcVar.add("Nr_faktury");
				// These names are the fields that `BuildResponse` reads back from each Dekret row.
				activeProcVar.add("Id_dokumentu");
				activeProcVar.add("Konto");
				activeProcVar.add("MPK");
				activeProcVar.add("Subkonto");
				activeProcVar.add("Projekt");
				activeProcVar.add("Proc");
				activeProcVar.add("Kwota");
				
				// Searched as a definition-level value rather than a process variable.
				activeDefVar.add("procInitiator");
			
			
			try {
				alResult = pd.search(activeProcVar, activeDefVar, hmAdSearchVar, wp);
				
				// An empty result is turned into an exception so it gets the same error line as a
				// failed search.
				if(alResult.isEmpty())
		  		  {
		  			  throw new Exception("Variable alResult is empty");
		  		  }
				
				alResultIter = alResult.iterator();
			}catch(Exception e)
			{
				// After this line, processing continues, and the iterator stays null, so no Dekret
				// rows are built.
				response.getWriter().println(" Nie mozna znalesc procesu \n");
					log.debug(e.getMessage(), e);
			}
			
			//przejscie po wszystkich procesach i grupowanie wynikow
			int licznik = 0;
			while(alResultIter != null && alResultIter.hasNext())
				{
					AdvanceSearchResult OneResult = alResultIter.next();
					ArrayList<AdvanceVariable> alResultVar =  OneResult.getAlVariables();
					Iterator<AdvanceVariable> alResultVarIter = alResultVar.iterator();
					HashMap<String,String>hmDekret = new HashMap<String,String>();
					
					String ProcessId = OneResult.getProcessId();
					
					// Keeps each process id once, in order of first appearance, for the comment
					// lookup.
					if(!alProcessIds.contains(ProcessId))
						alProcessIds.add(ProcessId);
					
					while(alResultVarIter.hasNext())
					{
						AdvanceVariable avResultVar = alResultVarIter.next();
						
						// Semicolons are removed because they separate fields in the response. For
						// example, "10;5" becomes "105".
						hmDekret.put(avResultVar.getName(),
								avResultVar.getValue().replaceAll(";", ""));
					}
					
					
					hmFirstSearchRes.put("Dekret"+licznik, hmDekret);
					licznik++;				
				}
			
			// The lists are cleared so the second search asks only for task fields.
			activeProcVar.clear();
			activeDefVar.clear();
			
			activeDefVar.add("taskName");
			activeDefVar.add("taskUser");
			activeDefVar.add("taskStart");
			activeDefVar.add("taskFinish");
			activeDefVar.add("taskStateSelect");
			
		   try {
		    	  // Uses the same criteria and definition as the first search.
		    	  alResult = pd.search(activeProcVar, activeDefVar, hmAdSearchVar, wp);
		    	  
		    	  if(alResult.isEmpty())
		    	  {
		    		  throw new Exception("Variable alResult is empty");
		    	  }
		    	  
		    	  alResultIter = alResult.iterator();
		    	     int licznik1 = 0;
					while(alResultIter.hasNext())
					{
						AdvanceSearchResult OneResult = alResultIter.next();
						ArrayList<AdvanceVariable> alResultVar =  OneResult.getAlVariables();
						
						hmSecSearchRes.put("Histor"+licznik1, alResultVar);
						licznik1++;				
					}
			}catch(Exception e)
			{
				response.getWriter().println(" Nie mozna znalesc procesu \n");
				log.debug(e.getMessage(), e);
			}
		    
				// Runs even if both searches failed; the result is then an empty string or only
				// comment lines.
				strResult = BuildResponse(hmFirstSearchRes,hmSecSearchRes,alProcessIds);
				
				activeProcVar.clear();
				activeDefVar.clear();
				
				response.getWriter().print(strResult);
				
		}catch(Exception ex)
		{
			log.debug(ex.getMessage(), ex);
		}
		// A null forward means the writer output is the whole response.
		return null;
	  }
	
	public String BuildResponse(HashMap<String,HashMap<String,String>> hmFirstSearchRes,
			HashMap<String,ArrayList<AdvanceVariable>> hmSecSearchRes,
			ArrayList<String> ProcessIds)
	{
		String respStr="";
		Iterator<String> iter = null;
		// Iterates by count, so it depends on the keys being consecutive from Dekret0.
		for(int y=0; y<hmFirstSearchRes.size(); y++)
		{
			String key = "Dekret"+y;
			HashMap<String,String> hmDekret = new HashMap<String,String>();
			hmDekret = hmFirstSearchRes.get(key);
			
			// The header with the invoice number and document id comes from the first row only.
			if(y==0)
				respStr = "Nr_faktura:"+hmDekret.get("Nr_faktury")+"\n"+
						"Id_dokumentu:"+hmDekret.get("Id_dokumentu")+"\n";
				
			// Konto and MPK keep only their last run of digits. For example, Konto "400-12" gives
			// the line "Dekret0:12;...".
			respStr += key+":"+getNumber(hmDekret.get("Konto"))+";"+
				getNumber(hmDekret.get("MPK"))+";"+hmDekret.get("Subkonto")+";"+
				hmDekret.get("Projekt")+";"+hmDekret.get("Proc")+";"+
				hmDekret.get("Kwota")+"\n";
				
		}
		
		for(int x=0; x<hmSecSearchRes.size(); x++)
		{
			String key = "Histor"+x;
			ArrayList<AdvanceVariable> alVar = hmSecSearchRes.get(key);
			Iterator<AdvanceVariable> alVarIter = alVar.iterator();
			
			respStr += key+":";
			
			HashMap<String,String> hmOneTask = new HashMap<String,String>();
			
			while(alVarIter.hasNext())
			{
				AdvanceVariable avResultVar = alVarIter.next();
				hmOneTask.put(avResultVar.getName(), avResultVar.getValue());
			}
			
			// Task line fields are name;start;finish;user, and the times are formatted by
			// `getDate`.
			respStr+=hmOneTask.get("taskName")+";"+getDate(hmOneTask.get("taskStart"))+";"+
				getDate(hmOneTask.get("taskFinish"))+";"+hmOneTask.get("taskUser")+"\n";
			
		}
		
		iter = ProcessIds.iterator();
		
	 	while(iter.hasNext())
	 	{
	 		
	 		String sProcessId = iter.next();
	 		
	 		// The counter restarts for each process, so "Comment0" appears once per process that
	 		// has comments.
	 		List<Comment> processComments = ServiceFactory.getCommentService().
	 		getCommentsForProcess(sProcessId);
	 		
	 		int licznik = 0;
	 		
	 		for(Comment comment : processComments) {
	 			respStr+="Comment"+licznik+":"+comment.getComment()+";"+comment.getCommentDate()+";"+
	 			comment.getUserId()+"\n";
	 			licznik++;
	 		}
	 
	 	}

		return respStr;
	}
	
	/**
	 * Treats the text as epoch milliseconds and formats it in the JVM's default time zone. Null or
	 * non-numeric input throws inside the try and yields "na".
	 */
	public String getDate(String sTextDate)
	{
			log.debug("getDate:" + sTextDate);
		    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		    long time = 0;
		    try {
		      time = Long.valueOf(sTextDate).longValue();
		      return sdf.format(Long.valueOf(time));
		    } catch (Exception e) {
		    	log.warn("getDate:" + e.getLocalizedMessage());
		    }
		    return "na";
	}
	
	  public String getNumber(String str)
	  {
		  String Number="";
		  // Returns the last run of digits, or "" if there is none. For example, "K 201/07" gives
		  // "07".
		  Pattern p = Pattern.compile("\\d+");
		  
	        Matcher m = p.matcher(str); 
	       
	        while(m.find()) { 
	           
	            Number = m.group();
	        }
		  return Number;
			
	  }
}
