package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Klasa pobierania domen.
 */
public class DomainsAction extends Action {


  @Override
  public ActionForward execute(ActionMapping mapping, ActionForm form,
                                HttpServletRequest request, 
                                HttpServletResponse response)
  {
	// Pobranie obiektu klasy DBManagement oraz listy domen dostępnych
	  // w bazie. Wynik zostaje umieszczony 
	  // w Atrybucie, gdzie moze zostac potem pobrany i przetwarzany 
		// w odpowiednim pliku JSP
		
		DBManagement dbm = new DBManagement();
		ArrayList alDomains = dbm.GetAllDomains();
		request.setAttribute("alDomains", alDomains);
		boolean internal = new Boolean(request.getParameter("internal"));
		if(internal)
			return mapping.findForward("showNewDomains");
		return mapping.findForward("showDomains");
  }

}
