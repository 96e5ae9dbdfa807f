/*
 * Serves the reports page for a logged-in user and picks one of two views from the optional type
 * parameter. Without a type it forwards to the general view along with the user's report-creation
 * permission. With a type it loads that user's reports of that type, translates their names and
 * descriptions, and forwards to the typed list.
 */
package com.talrarex.struts.action.reports;

import com.talrarex.database.DBManagement;
import com.talrarex.database.ReportsTable;
import com.talrarex.i18n.I18NCustom;
import com.talrarex.util.reports.ReportPermissions;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;



public class ShowReportsAction extends Action {
	public static Logger log = Logger.getLogger(ShowReportsAction.class);
	
	
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) {
		
		log.debug("******************************ShowRaportsAction********************");
		I18NCustom customi18n = new I18NCustom(request);

		// getSession(false) never creates a session, so a visitor without one, or without a
		// username in it, is sent to disconnect.
		HttpSession session = request.getSession(false);
		if (session == null || session.getAttribute("username") == null) {
			return mapping.findForward("disconnect");
		} else {
			String sUserName = (String) session.getAttribute("username");
			
			String type = request.getParameter("type");
			if(type==null) {
				// Passes null as the second argument, so the permission is looked up without
				// naming a report.
				boolean canCreateRaport = ReportPermissions.reportPermissions(sUserName,null);
				request.setAttribute("canCreateRaport", canCreateRaport);
				// Both visibility flags are set as the string "true", not as a Boolean.
				request.setAttribute("ReportPrivate", "true");
				request.setAttribute("ReportPublic", "true");
				return mapping.findForward("showReports");
			} else {
				DBManagement dbm = new DBManagement();
				ArrayList<ReportsTable> alReports = dbm.GetAllReportsForUserWithType(sUserName,type);

				// Each name and description is used as a message key and replaced in place by its
				// translated text before the list goes to the view. An empty list just forwards
				// with no reports.
				for(ReportsTable report : alReports){
					report.setReportName(customi18n.getString(report.getReportName()));
					report.setReportDescr(customi18n.getString(report.getReportDescr()));
				}
				request.setAttribute("type", type);
				request.setAttribute("alReports", alReports);
				return mapping.findForward("showTypedReports");
			}
		}
	}

}
