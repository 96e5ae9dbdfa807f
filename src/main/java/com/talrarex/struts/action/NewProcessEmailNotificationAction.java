/*
 * Prepares the form for adding e-mail messages for the new-process and finished-process events. It
 * looks up the process definition from procTypeId and processPackageId, and lists each activity's
 * id with the text translated from its XPDL key. The list and both parameters are put on the
 * request for the showNewProcessEmailNotification page. Any failure is logged, and the page is
 * shown anyway.
 */
package com.talrarex.struts.action;

import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.SharkFunctions;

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

/***
 * Akcja, która wyświetla formularz dodawania wiadomości typu e-mail dla zdarzeń
 * nowe procesy oraz zakończone procesy
 */
public class NewProcessEmailNotificationAction extends Action
{

  public static Logger log = Logger.getLogger(NewProcessEmailNotificationAction.class);

  public ActionForward execute(ActionMapping         mapping,
                               ActionForm            form,
                               HttpServletRequest    request,
                               HttpServletResponse   response) 
  {
    I18Nxpdl xpdl = new I18Nxpdl(request);

    try
    {
      // 1) pobiera procTypeId z requesta
      String procTypeId = request.getParameter("procTypeId");
      String processPackageId = request.getParameter("processPackageId");

      // The lookup first tries the definition inside the given package and falls back to a lookup
      // by id alone. The translation keys below still use the processPackageId from the request,
      // even in the fallback case.
      WorkflowProcess wp = SharkFunctions.getWorkflowProcessByDefId(procTypeId,processPackageId);
      if (wp==null) {
        wp = SharkFunctions.getWorkflowProcessByDefId(procTypeId);
      }
      // If both lookups return null, this call fails and the catch below logs it. The page then
      // renders with none of the three attributes.
      Activities activities = wp.getActivities();
      // zapisz do listy
      ArrayList<String[]> alActi = new ArrayList<String[]>();
      for(int i=0;i<activities.size();i++) {

          Activity activity = (Activity)activities.get(i);
          // Each entry is {activity id, translated text}, in the order the activities are defined.
          alActi.add(new String[]{activity.getId(),
                                  xpdl.getString(XpdlKey.forPackage(processPackageId).forProcess(procTypeId).
                                                         forActivity(activity.getId()).getKey())});
      }

      request.setAttribute("activities", alActi);
      request.setAttribute("processPackageId", processPackageId);
      request.setAttribute("procTypeId", procTypeId);

    } catch (Exception e) {
      log.error(e.getMessage(), e);
    }

    return mapping.findForward("showNewProcessEmailNotification");
  }
}
