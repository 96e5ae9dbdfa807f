/*
 * Loads the list of user and group rights for one document class and the class name for the rights
 * page. Each of the two lookups uses the docclassId request parameter. The tableAction parameter
 * chooses between the full page and the table-only view. Requests without a session username go to
 * "disconnect".
 */
package com.talrarex.struts.action;

import com.talrarex.util.DocClassProtection;
import com.talrarex.util.DocClassProtectorUtils;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Klasa pobierania uprawnień do klasy dokumentów.
 */
public class DocClassProtectionAction extends Action {


	public static Logger log = Logger.getLogger(DocClassProtectionAction.class);
	
  @Override
  public ActionForward execute(ActionMapping mapping, ActionForm form,
                                HttpServletRequest request, 
                                HttpServletResponse response)
  {
	  log.debug("******************************DocClassProtectionAction********************");
	  
	  HttpSession session=request.getSession(false);
	  
	  if(session!=null && session.getAttribute("username")!=null)
	  {
		  
		  String docclassId = request.getParameter("docclassId");
		  
		  // The same fixed source is passed to the rights lookup and exposed to the page, so both
		  // refer to the standard protection set.
		  String protectionSource = "standardProtection";
		  
		  ArrayList<DocClassProtection> alDocClassProtection = DocClassProtectorUtils.getUserRightList(request, docclassId, protectionSource);
			
		  // Long.valueOf requires docclassId to be numeric; the class is read only for its name.
		  DocumentClass dc  = ServiceFactory.getDocumentClassService().get(Long.valueOf(docclassId));
		  
		  request.setAttribute("docClassName",dc.getName());
		  request.setAttribute("docclassId",docclassId);
		  request.setAttribute("protectionSource",protectionSource);
		  request.setAttribute("alDocClassProtection", alDocClassProtection);
		  
		  // Boolean.valueOf is true only for "true" in any case, so a missing parameter selects
		  // the full page.
		  boolean tableAction = Boolean.valueOf(request.getParameter("tableAction")).booleanValue();
		  
		  if(tableAction){
			  return mapping.findForward("showNewDocClassProtection");	 
		  }
		  return mapping.findForward("showDocClassProtection");	  
	  }
	  return mapping.findForward("disconnect");	  
  }

}
