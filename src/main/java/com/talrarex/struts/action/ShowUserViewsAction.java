/*
 * Prepares the user's view navigation. With no "type" parameter, it sets the flags for the
 * private, public and all-views tabs and forwards to "showUserViews". A type of "completed"
 * produces a page of activity statuses, driven by displaytag paging and sorting parameters and an
 * optional status filter. Any other type lists saved search views, covering every user only when
 * the type is "all" and the user holds the "System" right. In both typed cases, a "tableRequest"
 * flag decides whether only the table fragment or the full page is rendered.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.database.workflow.activities.ActivityStatusExtended;
import com.talrarex.database.workflow.activities.ActivityStatusManagerExtended;
import com.valdador.pwfl.workflow.activity.ActivityStatusType;
import com.talrarex.i18n.I18NCustom;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.util.Authorization;
import com.talrarex.util.Tools;
import com.talrarex.util.UsersManagement;

import java.sql.SQLException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.displaytag.util.ParamEncoder;

/**
 * This class prepares user defined views which would be displayed in the
 * navigation
 *
 */
public class ShowUserViewsAction extends Action {
    public static final Logger LOG = Logger.getLogger(ShowUserViewsAction.class);

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm actionForm, HttpServletRequest request,
            HttpServletResponse response) {
        LOG.trace("******************** ShowUserViewsAction ********************");
        HttpSession session = request.getSession(false);
        // session expired
        if (session == null || session.getAttribute("username") == null) {
            // An expired session forwards to "disconnect" and sets no attributes.
            return mapping.findForward("disconnect");
        }
        new I18Nxpdl(request);
        I18NCustom customI18n = new I18NCustom(request);
        String sUserName = (String) session.getAttribute("username");

        String type = request.getParameter("type");
        if (type == null) {
            request.setAttribute("ViewPrivate", "true");
            request.setAttribute("ViewPublic", "true");
            // ViewAll is the string "true" or "false" that showAllViews returns.
            request.setAttribute("ViewAll", showAllViews(sUserName));
        } else {

            // Page size is a per-user setting, used both for the status query and for the view
            // table.
            int pageSize = UsersManagement.getUserDefinedPageSize(sUserName);
            int totalCount = 0;
            if (type.compareToIgnoreCase("completed") == 0) {
                // ParamEncoder produces displaytag's encoded parameter names for the table with id
                // "statusesTable", so "p", "o" and "s" become that table's page, order and sort
                // parameters.
                ParamEncoder paramEncoder = new ParamEncoder("statusesTable");
                String pageNumber = request.getParameter(paramEncoder.encodeParameterName("p"));
                String orderProperty = request.getParameter(paramEncoder.encodeParameterName("o"));
                String sortProperty = request.getParameter(paramEncoder.encodeParameterName("s"));
                String statusType = request.getParameter("status_type");

                int firstResult = 0;
                if (!Tools.isNullOrEmpty(pageNumber)) {
                    // Pages are 1-based, so page 3 with a page size of 20 gives an offset of 40; a
                    // non-numeric page number throws NumberFormatException.
                    firstResult = (Integer.parseInt(pageNumber) - 1) * pageSize;
                }

                boolean orderAscending = false;
                if (!Tools.isNullOrEmpty(orderProperty)) {
                    // An order value of 2 sorts ascending; any other value, or no value, sorts
                    // descending.
                    orderAscending = Integer.parseInt(orderProperty) == 2;
                }

                if (Tools.isNullOrEmpty(sortProperty)) {
                    sortProperty = "createDate";
                }

                List<ActivityStatusExtended> statuses;

                // With no status filter, every status is counted and paged; otherwise a
                // one-element status array limits both the page query and the count.
                if (Tools.isNullOrEmpty(statusType)) {
                    statuses = ActivityStatusManagerExtended.getAllActivitiesCurrentStatusWithNames(sUserName, firstResult, pageSize, sortProperty, orderAscending);
                    totalCount = ActivityStatusManagerExtended.countAllActivitiesCurrentStatus(sUserName).intValue();
                } else {
                    ActivityStatusType[] aWhichStatus = {ActivityStatusType.createActivityStatus(statusType)};
                    statuses = ActivityStatusManagerExtended.getActivitiesCurrentStatusWithNames(sUserName, aWhichStatus, firstResult, pageSize, sortProperty, orderAscending);
                    totalCount = ActivityStatusManagerExtended.countActivitiesCurrentStatus(sUserName, aWhichStatus).intValue();
                }

                request.setAttribute("completedTasksView", "true");
                request.setAttribute("status_type", statusType);
                request.setAttribute("statuses", statuses);
                request.setAttribute("pageSize", pageSize);
                request.setAttribute("totalCount", totalCount);
                request.setAttribute("firstResult", firstResult);
            } else {

                DBManagement dbMng = new DBManagement(request);
                List<UserSearchViewTable> alUserViews = null;
                // The full list requires type "all" and the "System" right; otherwise the query is
                // filtered by user and type, so a user without the right who asks for "all" gets
                // the type-filtered query with "all".
                if (type.compareToIgnoreCase("all") == 0 && "true".equals(showAllViews(sUserName))) {
                    alUserViews = dbMng.GetAllUserSearchViews();
                    request.setAttribute("showAllViews", true);
                } else {
                    alUserViews = dbMng.GetAllUserSearchViewsForUserWithType(sUserName, type);
                    request.setAttribute("showAllViews", false);
                }

                // totalCount stays 0 when the query returns null.
                if (alUserViews != null) {
                    totalCount = alUserViews.size();
                }

                // apply i18n to the names and descriptions of the views
                for (UserSearchViewTable view : alUserViews) {
                    view.setViewDescr(customI18n.getString(view.getViewDescr()));
                    view.setViewName(customI18n.getString(view.getViewName()));
                }

                // iMaxPageSize carries the total number of views, as a string.
                request.setAttribute("iMaxPageSize", String.valueOf(totalCount));
                request.setAttribute("iPageSize", String.valueOf(pageSize));
                request.setAttribute("alUserViews", alUserViews);
            }

            // Boolean.valueOf(null) is false, so a missing parameter renders the full page.
            boolean tableRequest = Boolean.valueOf(request.getParameter("tableRequest"));

            if (tableRequest) {
                return mapping.findForward("showTypedUserViewsTable");
            }
            return mapping.findForward("showTypedUserViews");

        }

        return mapping.findForward("showUserViews");
    }

    /**
     * Only a result of 0 from checkRight for "System" yields "true"; any other result, or an
     * SQLException that is logged here, yields "false". The value is a string because it is stored
     * as a request attribute and compared with "true".
     */
    private String showAllViews(String sUserName) {
        String showAllViews = "false";
        try {
            int iRes = Authorization.checkRight("System", sUserName, false, false);
            if (iRes == 0) {
                showAllViews = "true";
            }
        } catch (SQLException e) {
            LOG.error(e.getMessage(), e);
        }
        return showAllViews;
    }
}
