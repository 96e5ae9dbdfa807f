/*
 * Prepares the activity choice for the notification-activity form. It finds the process definition
 * named by processDefId and its package through XpdlPackageManager. It then lists each activity's
 * id together with the translated text stored under the XPDL key built from the package, process
 * and activity ids. Any failure is logged, and the form is shown without the activities attribute.
 */
package com.talrarex.struts.action;

import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.enhydra.shark.xpdl.elements.Activities;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

public class NewNotificationActivityAction extends Action
{
    public static Logger log = Logger.getLogger(NewNotificationActivityAction.class);

    public ActionForward execute(ActionMapping mapping,
                                 ActionForm    form,
                                 HttpServletRequest request,
                                 HttpServletResponse response )
     {

        try
        {
            I18Nxpdl xpdl = new I18Nxpdl(request);

            // 1) Pobiera procTypeId z requesta
            String procTypeId = request.getParameter("processDefId");

            String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId( procTypeId );
            WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId(procTypeId);
            Activities activities = wp.getActivities();
            // save
            ArrayList<String[]> alActi = new ArrayList<String[]>();
            for(int i=0;i<activities.size();i++) {

                Activity activity = (Activity)activities.get(i);
                // The key combines the package, the process definition and the activity id, so
                // activities with the same id in different processes get separate translations.
                String key = XpdlKey.forPackage(packageId).forProcess(procTypeId).
                                     forActivity(activity.getId()).getKey();
                // Each entry is a two-element array: the activity id first, then its display text.
                alActi.add( new String[] {activity.getId(),xpdl.getString(key)} );
            }

            request.setAttribute("activities", alActi);

        } catch (Exception e) {
            // The exception is only logged; the forward below still runs, with no activities
            // attribute set.
            log.error(e.getMessage(), e );
        }

        return mapping.findForward("showNewNotificationActivityForm");

    }

}
