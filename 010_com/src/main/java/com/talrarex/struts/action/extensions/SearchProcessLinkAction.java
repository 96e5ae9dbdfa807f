/*
 * Looks up running workflow processes of one process definition using the request's parameters,
 * and writes a plain-text report straight to the response. execute runs two ProcessData searches
 * against the same criteria. The first collects the variables named in activeProcVar and
 * activeDefVar into maps keyed Dekret0, Dekret1, ... and gathers the distinct process ids. The
 * second collects task history into lists keyed Histor0, Histor1, .... BuildResponse turns both
 * maps and the ids into "key:value;value" lines and appends each process's comments. getNumber
 * reduces account fields to their last digit group.
 */
package com.talrarex.struts.action.extensions;

import com.talrarex.database.CommentsTable;
import com.talrarex.database.DBManagement;
import com.talrarex.util.AdvanceSearchResult;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.workflowData.ProcessData;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.Comment;
import com.valdador.pwfl.workflow.process.CommentService;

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

public class SearchProcessLinkAction extends Action {

	public static Logger log = Logger.getLogger(SearchProcessLinkAction.class);

	/**
	 * Returns null so Struts forwards nowhere; the printed text is the whole reply. Any failure
	 * outside the two inner searches, including an empty parameter map, is only logged and leaves
	 * the body empty.
	 */
	public ActionForward execute( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response )
	{
		log.debug("***************SearchProcessLinkAction*****************");
		Map map = request.getParameterMap();
		Set set = null;
		Iterator iter = null;
		HashMap<String,String> hmAdSearchVar = new HashMap<String,String>();
		HashMap<String,HashMap> hmFirstSearchRes = new HashMap<String,HashMap>();
		HashMap<String,ArrayList> hmSecSearchRes = new HashMap<String, ArrayList>();
		ArrayList<AdvanceSearchResult> alResult = null;
		Iterator alResultIter = null;
		String strResult = "";
		ArrayList<String> alProcessIds = new ArrayList<String>();
		ArrayList<String> activeProcVar = new ArrayList<String>();
		ArrayList<String> activeDefVar =  new ArrayList<String>();
		WorkflowProcess wp = null;
		try {
			ProcessData pd = new ProcessData();
			set = map.entrySet();
			iter = set.iterator();
			if (map.isEmpty())
			{
				throw new Exception("variable process map is empty");
			}

			// Only the first value of each request parameter is kept, so with Konto=1&Konto=2 the
			// search uses "1" only.
			while (iter.hasNext()) {
				Map.Entry n = (Map.Entry) iter.next();

				String key = (String) n.getKey();
				String val[] = (String[]) (String[]) n.getValue();
				hmAdSearchVar.put(key, val[0]);
			}

			// The procDefId parameter picks the process definition both searches run against; the
			// whole parameter map, procDefId included, is passed as the search criteria.
			wp = SharkFunctions.getWorkflowProcessByDefId(hmAdSearchVar.get("procDefId"));
			activeProcVar.add("Nr_faktury");
			activeProcVar.add("Id_dokumentu");
			activeProcVar.add("Konto");
			activeProcVar.add("MPK");
			activeProcVar.add("Subkonto");
			activeProcVar.add("Projekt");
			activeProcVar.add("Proc");
			activeProcVar.add("Kwota");
			activeDefVar.add("procInitiator");

			// A failure or an empty result here writes an error line but does not stop the method;
			// alResultIter then stays null and the Dekret loop below is skipped.
			try{
				alResult = pd.search(activeProcVar, activeDefVar, hmAdSearchVar, wp);
				if(alResult.isEmpty())
				{
					throw new Exception("Variable alResult is empty");
				}

				alResultIter = alResult.iterator();
			}
			catch(Exception e){
				response.getWriter().println(" Nie mozna znalesc procesu \n");
				log.debug(e.getMessage(), e);
			}

			int licznik = 0;
			while (alResultIter != null && alResultIter.hasNext()){
				AdvanceSearchResult OneResult = (AdvanceSearchResult)alResultIter.next();
				ArrayList alResultVar = OneResult.getAlVariables();
				Iterator alResultVarIter = alResultVar.iterator();
				HashMap<String,String> hmDekret = new HashMap<String,String>();
				String ProcessId = OneResult.getProcessId();
				// Each process id is kept once, in first-seen order, so several results from one
				// process add its comments only once in BuildResponse.
				if(!alProcessIds.contains(ProcessId)){
					alProcessIds.add(ProcessId);
				}
				while (alResultVarIter.hasNext()){
					AdvanceSearchResult.AdvanceVariable avResultVar = (AdvanceSearchResult.AdvanceVariable)alResultVarIter.next();
					// Semicolons are stripped because BuildResponse uses ';' as the field
					// separator in each Dekret line.
					hmDekret.put(avResultVar.getName(), avResultVar.getValue().replaceAll(";", ""));
				}
				// Keys run Dekret0, Dekret1, ... without gaps; BuildResponse rebuilds them from 0
				// to size-1 and relies on that.
				hmFirstSearchRes.put("Dekret"+licznik, hmDekret);
				licznik ++;
			}
			// The second search passes no process variables and only the four task fields, so each
			// result yields one history line.
			activeProcVar.clear();
			activeDefVar.clear();
			activeDefVar.add("taskName");
			activeDefVar.add("taskUser");
			activeDefVar.add("taskStart");
			activeDefVar.add("taskFinish");

			try{
				alResult = pd.search(activeProcVar, activeDefVar, hmAdSearchVar, wp);
				if(alResult.isEmpty())
				{
					throw new Exception("Variable alResult is empty");
				}

				alResultIter = alResult.iterator();
				int licznik1 = 0;
				while (alResultIter.hasNext()){
					AdvanceSearchResult OneResult = (AdvanceSearchResult)alResultIter.next();
					ArrayList alResultVar = OneResult.getAlVariables();
					hmSecSearchRes.put("Histor"+licznik1, alResultVar);
					licznik1++;
				}
			}
			catch(Exception e){
				response.getWriter().println(" Nie mozna znalesc procesu \n");
				log.debug(e.getMessage(), e);
			}
			// Runs even when one or both searches failed; empty maps and an empty id list just
			// give fewer lines.
			strResult = BuildResponse(hmFirstSearchRes, hmSecSearchRes, alProcessIds );
			activeProcVar.clear();
			activeDefVar.clear();
			response.getWriter().print(strResult);
		} catch (Exception e) {
			log.debug(e.getMessage(),e);
		}
		return null;
	}

	/**
	 * Output order is a header from Dekret0, one line per Dekret entry, one per Histor entry, then
	 * all comments of each process id. For example, one entry of each gives
	 * "Nr_faktura:..\nId_dokumentu:..\nDekret0:1234;56;...\nHistor0:name;start;finish;user\n". A
	 * value missing from a map prints as "null".
	 */
	public String BuildResponse(HashMap<String,HashMap> hmFirstSearchRes, HashMap<String,ArrayList> hmSecSearchRes, ArrayList ProcessIds){
		String respStr = "";
		HashMap hmDekret;
		Iterator iter = null;
		new DBManagement();

		for (int y=0; y<hmFirstSearchRes.size();y++ ){
			String key = "Dekret"+y;
			hmDekret = new HashMap();
			hmDekret = (HashMap)hmFirstSearchRes.get(key);
			// The header is written only once, from Dekret0; invoice numbers in later entries are
			// not printed.
			if(y==0){
				respStr = "Nr_faktura:"+hmDekret.get("Nr_faktury")+"\n"+
						  "Id_dokumentu:"+hmDekret.get("Id_dokumentu")+"\n";
			}
			// Konto and MPK pass through getNumber, while the other fields are printed as stored.
			respStr += key +":"+
					   this.getNumber(((String)hmDekret.get("Konto")))+";"+
					   this.getNumber((String)hmDekret.get("MPK"))+";"+
					   hmDekret.get("Subkonto")+";"+
					   hmDekret.get("Projekt")+";"+
					   hmDekret.get("Proc")+";"+
					   hmDekret.get("Kwota")+"\n";
		}

		for (int x=0;x<hmSecSearchRes.size();x++){
				String key = "Histor"+x;
				ArrayList alVar = (ArrayList)hmSecSearchRes.get(key);
				Iterator alVarIter = alVar.iterator();
				respStr += key+":";
				AdvanceSearchResult.AdvanceVariable avResultVar;
				HashMap hmOneTask = new HashMap();
				while(alVarIter.hasNext()){
					avResultVar = (AdvanceSearchResult.AdvanceVariable)alVarIter.next();
					hmOneTask.put(avResultVar.getName(), avResultVar.getValue());
				}
				// The field order is name, start, finish, user, which differs from the order the
				// task fields were requested in execute.
				respStr +=   hmOneTask.get("taskName")+";"+
							 hmOneTask.get("taskStart")+";"+
							 hmOneTask.get("taskFinish")+";"+
							 hmOneTask.get("taskUser")+"\n";

		}

		iter = ProcessIds.iterator();
		while(iter.hasNext()){
			String sProcessId = (String)iter.next();
			CommentService cs = ServiceFactory.getCommentService();
	    	List<Comment> alAllComments = cs.getCommentsForProcess(sProcessId);
			Iterator AllCommentsIter = alAllComments.iterator();
			// The counter restarts at 0 for each process, so with two processes the key Comment0
			// appears twice.
			int licznik = 0;
			while(AllCommentsIter.hasNext()){
				CommentsTable ct = (CommentsTable)AllCommentsIter.next();
				respStr += "Comment"+licznik+":"+
				ct.getComment()+";"+
				ct.getCommentDate()+";"+
				ct.getUserId()+"\n";
				licznik++;
			}
		}

		return respStr;
	}

	// returns the last group of digits found in the string
	public String getNumber(String str){
		// For "ab12cd345", find() matches "12" and then "345", so "345" is returned; a string with
		// no digits gives "".
		Pattern p = Pattern.compile("\\d+");
		Matcher m = p.matcher(str);
		String Number = "";
		while(m.find()){
			Number = m.group();
		}
		return Number;
	}
}
