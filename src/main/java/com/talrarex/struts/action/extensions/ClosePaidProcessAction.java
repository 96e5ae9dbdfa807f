/*
 * Closes the payment-confirmation activity of a document, writing "true" or "false" as plain text.
 * It sends the Id_dokumentu parameter, the task id "Potwierdzenie_zaplaty" and a Status update of
 * "Zaplacona" to `CloseBookProcessAction.closeActivityByIndexes`. That shared method does the
 * process lookup, context merge, opening and acceptance, so this class only chooses the task and
 * the status value.
 */
package com.talrarex.struts.action.extensions;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ClosePaidProcessAction extends Action {
 
	public static Logger log = Logger.getLogger(ClosePaidProcessAction.class);

	
     public ActionForward execute(ActionMapping mapping,
             ActionForm form,
             HttpServletRequest request,
             HttpServletResponse response) 
    {
    	 
    	 // A missing parameter is passed on as a null index value.
    	 String Id_dokumentu = request.getParameter("Id_dokumentu");
    		   
    		   log.trace("Przeslanie zaplaconej faktury o identyfikatorze :"+
    		    		Id_dokumentu);
    		  
    		   
    		   String actionName = "zatwierdz";
    		   // Only an assigned activity with this definition id is closed.
    		   String searchTaskId = "Potwierdzenie_zaplaty";
    		   
    		   log.trace("**************Zamkniecie zaksiegowanej faktury o id :"+
    		    		Id_dokumentu);	
    		   
    			Map<String, Object> indexes = new HashMap<String, Object>();
    	    	indexes.put("Id_dokumentu", Id_dokumentu);
    	    	log.debug("indexes:"+indexes.toString());
    	    	
    	    	
    	    	try {
    	    		
    	    		Map<String,Object> activityContextMapToSet = new HashMap<String,Object>();
    	    		
    	    		String status = "Zaplacona";
    				// Merged over the activity's existing context, replacing only the Status key.
    				activityContextMapToSet.put("Status",status);
    				
    				// Accepts at most one activity, and stops after the first match across all
    				// found processes.
    				boolean result = CloseBookProcessAction.closeActivityByIndexes(actionName, searchTaskId,
    	    				indexes,activityContextMapToSet);
    				
    	    		if(result)
    	    		{
    	    			response.setContentType("text/plain;charset=UTF-8");
    	    			response.getOutputStream().print("true");
    	    		}else
    	    		{
    	    			response.setContentType("text/plain;charset=UTF-8");
    	    			response.getOutputStream().print("false");
    	    		}
    	    		// A null forward means the written text is the whole response.
    	    		return null;
    			} catch (Exception e) {
    				// Any exception, including those thrown by the shared method, results in
    				// "false" being written.
    				log.error("Blad w klasie CloseBookProcess "+e.getMessage(), e);
    				try {
    					// If this write fails too, the error is only logged, and nothing more
    					// reaches the client.
    					response.getOutputStream().print("false");
    					return null;
    				} catch (Exception ex) {
    					log.error(ex.getMessage(),e);
    					return null;
    				}
    			}
    		 }
     
    	    	
}
