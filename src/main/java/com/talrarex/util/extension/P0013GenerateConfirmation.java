/*
 * Attaches an automatically generated confirmation document to the current workflow activity. It
 * resolves a fixed document class and a fixed XML template by name, and stops with a warning if
 * either is missing. Otherwise it passes the transaction, the process and activity ids and both
 * looked-up ids to Tools.AddDocumentFromXMLTemplate. Every failure is logged and swallowed, so the
 * calling workflow carries on without the document.
 */
package com.talrarex.util.extension;

import com.talrarex.database.DocumentTemplateTable;
import com.talrarex.util.Tools;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentTemplateService;
import com.valdador.pwfl.util.ServiceFactory;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class P0013GenerateConfirmation
{
	public static Logger log = Logger.getLogger(P0013GenerateConfirmation.class);

	public static void execute(AppParameter i_processId, AppParameter i_activityId, AppParameter i_trans, AppParameter i_DocIds)
    {
		log.trace("*************** START: Generate Confirmation with Accounting Description ******** ");
		
		SharkTransaction t = null;
		String processId = null;
		String activityId = null;
		
		String sDocClassName = null;
		String sTemplateName = null;
		try
	    {	
			// The transaction comes from the engine as an untyped parameter value. A wrong type
			// raises ClassCastException, which the last catch logs.
			t = (SharkTransaction)i_trans.the_value;
			processId = (String)i_processId.the_value;
			activityId = (String)i_activityId.the_value;
			
			sDocClassName = "Zapotrzebowania";
			sTemplateName = "Metryczka zapotrzebowa\u0144";

			log.debug("Pobranie infromacji na temat klasy i szablonu...");

			DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
			
			DocumentClass pDocClass = documentClassService.getDocumentClass(sDocClassName);
			
			DocumentTemplateService documentTemplateService = ServiceFactory.getDocumentTemplateService();
			// Both lookups run before either result is checked, so the template is fetched even
			// when the class is missing.
			DocumentTemplateTable pDocTemplate = documentTemplateService.getByName(sTemplateName);
			
			if(pDocClass == null)
			{
	    		log.warn("WARNING: Document class does not exist:"+sDocClassName);
	    		return;
			}

			if(pDocTemplate == null)
			{
	    		log.warn("WARNING: Template does not exist:"+sTemplateName);
	    		return;
			}
			
			log.debug("Wygenerowanie szablonu.....");
			// This is reached only when both lookups returned objects, so getId is called on
			// non-null values and passed on as a string.
			Tools.AddDocumentFromXMLTemplate(t, processId, activityId,
					pDocClass.getId().toString(), pDocTemplate.getId().toString(), "Potwierdzenie wygenerowane automatycznie",null,"admin");
			
			
			log.trace("*****END: Generate Confirmation ");
	    }
	    catch (BaseException baseEx)
	    {
	    	// All three handlers log the error and return without rethrowing, so the caller cannot
	    	// tell success from failure.
	    	log.error(baseEx.getMessage(), baseEx);
	    }
	    catch (NullPointerException nullEx)
	    {
	    	log.error(nullEx.getMessage(), nullEx);
	    }
	    catch (Exception e)
	    {
	    	log.error(e.getMessage(), e);
	    }
    }
}
