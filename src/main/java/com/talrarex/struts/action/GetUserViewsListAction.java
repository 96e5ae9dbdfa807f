/*
 * Builds the list of saved search views shown to the logged-in user and forwards to the view list
 * page. execute reads the user name from the session and checks the "System" right. When that
 * check returns 0, every view is loaded. Otherwise getFilteredUserViews loads the views for the
 * user and the request's source parameter, then drops each view whose procDefId or processType
 * variable names a process the user may not view; hasRight does the check over one shared
 * connection. Names and descriptions are then translated, and the list, its size and the user's
 * page size are stored as request attributes.
 */
package com.talrarex.struts.action;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.database.DBManagement;
import com.talrarex.database.UserSearchViewTable;
import com.talrarex.i18n.I18NCustom;
import com.talrarex.util.Authorization;
import com.talrarex.util.UsersManagement;
import com.valdador.pwfl.database.DBUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.axis.utils.StringUtils;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class GetUserViewsListAction extends Action
{
    public static Logger log = Logger.getLogger(GetUserViewsListAction.class);
        
            //pobiera liste widokow
    public ActionForward execute(ActionMapping mapping,
                                 ActionForm    form,
                                 HttpServletRequest request,
                                 HttpServletResponse response) {

        log.debug("******************************GetUserViewsListAction********************");

        I18NCustom customI18n = new I18NCustom(request);


        // a) pobiera userName z sesji

        HttpSession session = request.getSession(false);
        // getSession(false) does not create a session, so a request with no session or no username
        // in it goes to the disconnect forward.
        if ((session == null) || (session.getAttribute("username") == null))
        {
            return mapping.findForward("disconnect");
        }
        String                      sUserName = (String)session.getAttribute("username");
        String sSource = request.getParameter( "source" );


        // b) pobiera widoki dostepne dla uzytkownika

        DBManagement                dbm = new DBManagement();
        List<UserSearchViewTable> alUserViews = null;

        // -1 stands for "not an administrator". Only 0 from checkRight counts as granted, so a
        // failed check falls back to the filtered list.
        int iAdmRight = -1;

        try
        {
            iAdmRight = Authorization.checkRight( "System", sUserName, false, false );
        }
        catch (SQLException e)
        {
            log.error( e.getMessage(), e );
            iAdmRight = -1;
        }

        // Administrators get every view whatever the source parameter is. The showAllViews flag
        // tells the page which branch was taken.
        if( iAdmRight == 0 ){
            alUserViews = dbm.GetAllUserSearchViews();
            request.setAttribute( "showAllViews",  true  );
        } else {
            alUserViews = getFilteredUserViews( sUserName,sSource );
            request.setAttribute( "showAllViews",  false  );
        }

        // Each name and description is passed through customI18n.getString, and the result is
        // written back onto the same objects that go into the request.
        for ( UserSearchViewTable userView : alUserViews )
        {
            userView.setViewDescr( customI18n.getString( userView.getViewDescr() ) );
            userView.setViewName( customI18n.getString( userView.getViewName() ) );
        }

        // c)  zapisuje dane do requesta
        int pageSize = UsersManagement.getUserDefinedPageSize(sUserName);
        request.setAttribute("iPageSize", String.valueOf(pageSize));
        // iMaxPageSize holds the total number of views, not a configured limit.
        request.setAttribute("iMaxPageSize", String.valueOf(alUserViews.size()));
        request.setAttribute("alUserViews", alUserViews);

        // d) forwarduje do listy widokow
        return mapping.findForward("showUserViewList");
    }

    /**
     * Walks the user's views for the given source and keeps a view only if both its procDefId and
     * its processType pass hasRight. The connection is opened once for all right checks and closed
     * in finally.
     */
    private ArrayList<UserSearchViewTable> getFilteredUserViews( String sUserName, String sSource )
    {
        DBManagement dbm = new DBManagement();
        Connection con = null;
        ArrayList<UserSearchViewTable> alUserViews = dbm.GetAllUserSearchViewsForUserSource( sUserName,sSource );
        try
        {
            con = DBUtils.connectToDB();
            // The loop runs from the end so that remove(i) never shifts an entry not yet visited.
            // For example, with 3 views, removing index 2 leaves indexes 0 and 1 unchanged for the
            // next steps.
            for(int i=alUserViews.size()-1; i >= 0; i--)
            {
                // pobierz viewId formularza
                String sViewId = alUserViews.get( i ).getId().toString();
                // sprawdz widok po procDefId
                AdvanceSearchVariableTable viewVariable = dbm.getAdvanceSearchVariableByNameAndViewId( "procDefId", sViewId );
                String viewProcDefId = viewVariable.getValue();
                if( !hasRight( viewProcDefId, sUserName,con ) )
                {
                    alUserViews.remove( i );
                }
                else
                {
                    // sprawdz widok po processType
                    viewVariable = dbm.getAdvanceSearchVariableByNameAndViewId( "processType", sViewId );
                    viewProcDefId = viewVariable.getValue();
                    if( !hasRight( viewProcDefId, sUserName,con ) )
                    {
                        alUserViews.remove( i );
                    }
                }
            }
        }
        catch (SQLException e)
        {
            log.error( e.getMessage(), e );
            // On a database error the whole list is emptied, so the user sees no views instead of
            // views that were not checked.
            alUserViews.clear();
        }
        finally {
            DBUtils.closeConnection( con );
        }

        return  alUserViews;
    }


    /**
     * An empty id puts no restriction on the view and returns true. Otherwise the id is appended
     * to "System.Workflow.Processes.view.", and only a result of 0 grants access. For example,
     * "p1" checks "System.Workflow.Processes.view.p1", and a result of 1 returns false.
     */
    private boolean hasRight( String viewProcDefId, String sUserName , Connection con ) throws SQLException {
        if( !StringUtils.isEmpty(viewProcDefId) ){
            int iProcessRight = Authorization.checkRight(con, "System.Workflow.Processes.view." + viewProcDefId, sUserName, false, false );
            if( iProcessRight != 0 ){
                return  false;
            }
        }
        return  true;
    }
}
