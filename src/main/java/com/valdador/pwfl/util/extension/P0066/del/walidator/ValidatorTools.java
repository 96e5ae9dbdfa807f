/*
 * Static helpers shared by the form validators. They read a form value with a fallback to the
 * process context, parse decimals written with a comma, require a task comment no older than the
 * task's activation, and split semicolon-separated column values into row maps.
 * convertFromMapToListOfMaps runs check first, so every column has the same number of cells before
 * rows are assembled.
 */
package com.valdador.pwfl.util.extension.P0066.del.walidator;

import com.valdador.pwfl.form.util.object.CustomActivityForm;
import com.valdador.pwfl.form.util.object.ValidationErrors;
import com.valdador.pwfl.servlet.extension.CommentsController;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ValidatorTools {

	private static Logger log = Logger.getLogger(com.valdador.pwfl.util.extension.P0066.del.walidator.ValidatorTools.class);
	
		
	/**
	 * Returns true for null or a zero-length string; a string of only spaces counts as non-empty.
	 */
	public static boolean isNullOrEmpty(String sTest){
		
		return !(sTest != null && sTest.length() > 0);
	}
	
/**
 * Adds message as a global error and returns true when the activation time or comment time is
 * unknown, or when the comment predates activation. Returns false once a comment exists from
 * activation onward.
 */
public static boolean wymogKomentarza(CustomActivityForm caf, ValidationErrors verr, String message){
		
		Date activatedTime = CommentsController.getActivatedTaskTime(caf.getActivityId());
		Date commentTime = CommentsController.getCommentTime(caf.getProcessId(), caf.getActivityId());
		
		log.debug("Activated time: " + activatedTime + " - CommentTime: " + commentTime);
		
		boolean comment_required = false;
		
		if (activatedTime == null || commentTime == null)
			comment_required = true;
		
		else comment_required = (commentTime.before(activatedTime));
		
		
		if (comment_required) {
			verr.addGlobalError(message);
			return true;
		}
		
		return false;
	}

	public static double parseDouble(String in){
		
		// Accepts a decimal comma, so "12,50" becomes 12.5, and maps "" to 0. Null or unparsable
		// input is logged and yields 0 instead of throwing.
		double dRet=0;
		
		try{ 
			if(in.equals("")){
				in = "0.0";
			}	
			in = in.replace(",", ".");
			dRet = Double.parseDouble(in);
						
		}catch(Exception e){
			log.error(e.getMessage(),e);		
		}
		
		return dRet;		
	}
	  	
	
	public static String getValueStr(CustomActivityForm caf, String idx){
		
		String value = null;
		
		log.debug("Pobieranie zmiennej o id: " + idx);
		value = caf.getVariables().get(idx);
		
		// A value absent from the submitted variables is read from the process context instead. A
		// context value that is not a String makes the cast throw ClassCastException, and a key
		// missing there returns null.
		if (value == null){
			
			log.debug("Pole bylo nieedytowalne na zadaniu");
			ProcessService ps;
			ps=  ServiceFactory.getProcessService();
			
			Map<String,Object> ctx = ps.getProcessContext(caf.getProcessId());
			
			value = (String) ctx.get(idx);			
		}
		
		log.debug("Zwracana wartosc dla id: " + idx + ", wartosc: " + value);
		return value;
		
	}
	
	 /**
	  * Unlike parseDouble, a malformed form value throws NumberFormatException to the caller.
	  * Context values must already be Double, and a key missing from both sources returns null.
	  */
	 public static Double getValueDbl(CustomActivityForm caf, String idx){
		 
		 Double value = null;
		 log.debug("Pobieranie zmiennej o id: " + idx);
		 
		 String value_str = caf.getVariables().get(idx);
		 
		 if (value_str != null){

			if (value_str.equals(""))
				value_str = "0.0";
			
	        value = Double.parseDouble(value_str.replace(",","."));
		 }
	        
	     else{
	    	log.debug("Pole bylo nieedytowalne na zadaniu, pobierane z ctx mapy");
			ProcessService ps;
			ps=  ServiceFactory.getProcessService();
				
			Map<String,Object> ctx = ps.getProcessContext(caf.getProcessId());	        		        
	        value = (Double) ctx.get(idx);
	        
	     }
	        
	    log.debug("Zwracana wartosc dla id: " + idx + ", wartosc: " + value);
		return value;

	 }
	 
		/**
		 * Rows whose cells are all empty are dropped. Any exception, for instance a column missing
		 * from both the map and the process context, is logged, and the rows added so far are
		 * returned.
		 */
		public static List<Map<String, String>> convertFromMapToListOfMaps(CustomActivityForm caf, Map<String, String>  contextMap, String[] colIDs){		
			log.debug("************************* convertFromMapToListOfMaps(Map<String, Object>, String[]) ********************");	
			
			List<Map<String, String>> results = new ArrayList<Map<String, String>>();
			
			try{

			contextMap = check(caf, contextMap, colIDs);
		
					
			List <String> help = new ArrayList<String>();	
			int counter=0;
			
			for (int i = 0; i<colIDs.length;i++){
				String val=contextMap.get(colIDs[i]);
				
				if (val==null){
					log.debug(colIDs[i] + " ==  null");
					val= getValueStr(caf, colIDs[i]);
				}
				
				// The limit of -1 keeps trailing empty cells, so the semicolons appended by check
				// count as cells.
				String[] tab= val.toString().split(";",-1);
				for (int j = 0; j<tab.length;j++){
					help.add(tab[j]);
				}			
			}
					
		
			counter=help.size()/colIDs.length;
					
			  
			for (int i=0; i<counter;i++){
			
				Map<String, String > row = new HashMap<String, String>();
				for (int j=0; j<colIDs.length; j++){
					// After padding, column j's cells sit consecutively in help, so row i of
					// column j is at counter*j+i. Example: a="x;y" and b="1" is padded to "1;", so
					// help is [x,y,1,""], counter is 2, and the rows are {a=x,b=1} and {a=y,b=""}.
					row.put(colIDs[j], help.get(counter*j+i));
				}
				
				boolean bRecordIsEmpty = true;
			
				Iterator<String> rowIter = row.keySet().iterator();
				while (rowIter.hasNext())
				{
					String key = rowIter.next();
					String value = row.get(key);
				
					if (!value.equals(""))
					{
						bRecordIsEmpty = false;
						break;
					}
				}

				if (!bRecordIsEmpty)
					results.add(row);
			}
			
			}catch(Exception e){
				
				log.error(e.getMessage(),e);
			}
			
			return results;		
		}
		
		
		
	/**
	 * First finds the largest cell count over all columns, then appends semicolons to shorter
	 * columns and writes them back into the caller's contextMap, which is also the map returned. A
	 * value fetched from the process context is stored into contextMap only when it needs padding.
	 */
	private static Map<String, String> check(CustomActivityForm caf, Map<String, String> contextMap, String[] colIDs)
	{
		log.trace("************************* check(Map<String, Object>, String[]) ********************");
		
		int max =0;
		
		try{
			for (int i = 0; i<colIDs.length;i++){
			
				String val=contextMap.get(colIDs[i]);
				if (val==null){
					log.debug(colIDs[i] + " ==  null");
					val=getValueStr(caf, colIDs[i]);
				}
				
				String[] tab= val.toString().split(";", -1);
				
				if (max < tab.length) 
						max=tab.length;	
				
			}
		
		
				int counter=0;
				int k;
				for (k = 0; k<colIDs.length; k++){
					
					String val=contextMap.get(colIDs[k]);
					
					if (val==null){
						log.debug(colIDs[k]+" ==  null");
						val=getValueStr(caf,colIDs[k]);
					}
					
					String[] tab= val.toString().split(";", -1);
					
					counter=tab.length;
									
					// pad shorter columns with empty entries up to the longest one
					while(counter<max){
						val = val + ";";
						contextMap.put(colIDs[k], val);
						counter++;
					}
					
				}
		}catch(Exception e){
			
			log.error(e.getMessage(),e);
		}
		
		return contextMap;
	}
	
	
	/**
	 * Applies the same rule and return value as wymogKomentarza: with no comment from activation
	 * onward, it records a global error and returns true.
	 */
	public static boolean sprawdzKomentarz(CustomActivityForm caf, ValidationErrors verr, String message)
	{	
		log.debug("sprawdzanie czy zosta\ufffd dodany komentarz");
		Date activatedTime = CommentsController.getActivatedTaskTime(caf.getActivityId());
		Date commentTime = CommentsController.getCommentTime(caf.getProcessId(), caf.getActivityId());
		
		log.debug("Activated time: " + activatedTime + " - CommentTime: " + commentTime);
		
		boolean comment_required = false;
		
		if ((activatedTime == null) || (commentTime == null))
			comment_required = true;
		
		else comment_required = (commentTime.before(activatedTime));
		
		
		if (comment_required)
		{
			verr.addGlobalError(message);
			return true;
		}
		
		return false;
	}
}
