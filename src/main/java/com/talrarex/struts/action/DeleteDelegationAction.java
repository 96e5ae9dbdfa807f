/*
 * Deletes a substitution (delegation) picked by request parameter and redisplays the current
 * user's delegation list. A session with a username is required; otherwise the disconnect forward
 * is returned. After deletion, the list is fetched again, in admin mode when the user holds the
 * System.Admin right. It is then converted to DTOs and put on the request with paging data and a
 * success message.
 */
package com.talrarex.struts.action;

import com.talrarex.util.Authorization;
import com.talrarex.util.UsersManagement;
import com.valdador.pwfl.administration.substitution.Substitution;
import com.valdador.pwfl.administration.substitution.SubstitutionDto;
import com.valdador.pwfl.administration.substitution.SubstitutionService;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DeleteDelegationAction extends Action {

	public static Logger log = Logger.getLogger(DeleteDelegationAction.class);

	@Override
	public ActionForward execute(    ActionMapping mapping,
			                         ActionForm form,
			                         HttpServletRequest request,
			                         HttpServletResponse response ) 
				throws Exception {
		
		log.debug("******************************DeleteDelegationAction********************");

		HttpSession session = request.getSession(false);
		if (session == null || session.getAttribute("username") == null) {
			return mapping.findForward("disconnect");
		}
		String userName = (String) session.getAttribute("username");
		
   	 	String substitutionId = request.getParameter("delegationId");
   
   	 	SubstitutionService uds = ServiceFactory.getSubstitutionService();
   	 	// The id is parsed with new Long, so a missing or non-numeric delegationId throws
   	 	// NumberFormatException. That exception leaves execute, since execute declares throws
   	 	// Exception.
   	 	uds.deleteSubstitution( new Long( substitutionId )  );
   	 	
   	 	// checkRight is treated as granting the right only when it returns 0. Any other value
   	 	// lists the delegations in non-admin mode.
   	 	boolean adminMode = Authorization.checkRight( "System.Admin", userName, false, false ) == 0;
   	 	
   	 	List<Substitution> substitutions = UserDelegationsAction.findSubstitutions( userName, adminMode, null, 0, 0 );
		
		List<SubstitutionDto> substitutionsDto = SubstitutionDto.build( substitutions );

		request.setAttribute( "alDelegations", substitutionsDto );
			
		// requestURI and pageSize feed the paged list in the view, and the page size is the one
		// stored for this user.
		request.setAttribute("requestURI","/UserDelegations.do");
		request.setAttribute("pageSize",UsersManagement.getUserDefinedPageSize(userName));
		request.setAttribute("auditSuccess",true);
		request.setAttribute("message",MessageHelper.getMessage("Zastepstwo_zostalo_usuniete_pomyslnie"));
		request.setAttribute("messageType","success");
			
		return mapping.findForward("showNewDelegations");
			
	}

}
