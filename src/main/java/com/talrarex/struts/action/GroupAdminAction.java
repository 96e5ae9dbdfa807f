/*
 * Lists every group known to the Shark engine's user-group administration, each with its
 * description and its subgroups joined into one string. It then forwards either to the full group
 * admin page or, when internal=true, to just the groups table. A status message kept in the static
 * field sMessage is placed on the request and then cleared. When bExternal is set, the message is
 * kept for one more request and the flag is reset instead. Because both fields are static, they
 * are shared by every request and every instance.
 */
package com.talrarex.struts.action;

import com.talrarex.i18n.I18N;
import com.talrarex.util.GroupInfo;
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
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;

public class GroupAdminAction extends Action
{
    public static Logger log = Logger.getLogger(GroupAdminAction.class);
    private I18N oMessage = new I18N();
    public static String sMessage = "";
    /**
     * When true, the next execute keeps sMessage and resets this flag, so the same message appears
     * on two requests in a row.
     */
    public static boolean bExternal = false;

    /**
     * Builds one GroupInfo per group name, in the order Shark returns them. Any exception from
     * Shark propagates out of execute.
     */
    public ArrayList GetGroupList() throws Exception
    {
        UserGroupAdministration uga = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
        String sAllGroupNames[] = uga.getAllGroupnames();
        ArrayList alGroupList = new ArrayList();

        //Pobranie wszystkich grup
        for(int i=0; i<sAllGroupNames.length; i++) {
            GroupInfo groupsInfo = new GroupInfo();
            String sDescr = uga.getGroupDescription(sAllGroupNames[i]);
            String sSubGroups[] = uga.getAllSubgroups(sAllGroupNames[i]);
            groupsInfo.setM_sGroupName(sAllGroupNames[i]);
            groupsInfo.setM_sGroupDescription(sDescr);
            String sSubGrp="";
            for(int j=0; j<sSubGroups.length; j++) {
                sSubGrp += sSubGroups[j];
                // Only the last subgroup gets no separator. For example, ["a","b","c"] gives "a,
                // b, c".
                if(j!=sSubGroups.length-1)
                sSubGrp += ", ";
            }
            // A group with no subgroups shows the translated "n_a" text instead of an empty
            // string.
            if(sSubGroups.length==0) sSubGrp=oMessage.getString("n_a");
            groupsInfo.setM_sSubGroups(sSubGrp);
            log.debug("Group id:" + sAllGroupNames[i]);
            alGroupList.add(groupsInfo);
        }
        return alGroupList;
    }


	 public ActionForward execute(ActionMapping mapping,
	                                  ActionForm    form,
	                                  HttpServletRequest request,
	                                  HttpServletResponse response) throws Exception {

		 log.debug("******************************GroupAdminAction********************");
		 HttpSession session=request.getSession(false);
		 if (session == null || session.getAttribute("username") == null) {
			 return mapping.findForward("disconnect");
		 }
		 String userName= (String) session.getAttribute("username");

		 log.debug("message:" + sMessage);
		 ArrayList alGroupList =  GetGroupList();
		 log.debug("ok2:" );
	     request.setAttribute("message", sMessage);
	     // The message is cleared only after it has been put on the request, so it is shown once.
	     // With bExternal true it is shown again on the next call.
	     if (!bExternal) sMessage=""; else bExternal=false;
 		int pageSize = ServiceFactory.
 				getUserSettingsService().getUserPageSize(userName);
		request.setAttribute("defaultTab", "group");
 		request.setAttribute("pageSize", pageSize);
	     request.setAttribute("groupsInfo", alGroupList);

	     // Boolean.valueOf returns false for a missing parameter, so only an explicit "true"
	     // selects the table-only view.
	     boolean internal = Boolean.valueOf(request.getParameter("internal"));
	     if (internal){
	    	 return mapping.findForward("groupsTable");
	     }

	     return mapping.findForward("showGroupAdm");
	 }
}
