/*
 * Prepares the search form for one link. It checks the login, then resolves the link id, taking it
 * from the request or falling back to the action's own field. It loads the link's index filters
 * through LinkIndeciesAction and translates their labels. It then loads the link through LinkDAO
 * and builds one checkbox for each document class the link holds, disabled where the user lacks
 * the archive right for that class. The checkbox list goes into the session, the other results go
 * into request attributes, and search is blocked when no checkbox is enabled.
 */
package com.talrarex.struts.action;

import com.talrarex.database.LinkIndexTable;
import com.talrarex.database.LinkTable;
import com.talrarex.i18n.I18NCustom;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.persistence.links.LinkDAO;
import com.valdador.pwfl.util.ServiceFactory;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * This class prepares data for the search form displaying available document tags.
 *
 */
public class ShowIndexesForLinkSearchAction extends Action {
    public static Logger log = Logger.getLogger(ShowIndexesForLinkSearchAction.class);

    /**
     * Fallback link id, read only when the request carries no linkId parameter at all; an empty
     * parameter value is still used as given.
     */
    public String m_sLinkId = null;

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {
        log.debug("******************************ShowIndexesForLinkSearchAction********************");
        HttpSession session = request.getSession(false);
        // A missing session or a missing username attribute counts as not logged in.
        if (session == null || session.getAttribute("username") == null) {
            try {
                response.sendRedirect(request.getContextPath() + "/");
            } catch (IOException e) {
                log.error("Cannot redirect to welcome page", e);
            }
            // Returning null tells Struts not to forward, since the redirect above has already
            // committed the response.
            return null;
        }
        request.setAttribute("activeTab", "ShowArchiveViews.do");
        String username = (String) session.getAttribute("username");
        // Takes the locale Spring has bound to the current thread, not the request's own locale.
        I18NCustom i18nCustom = new I18NCustom(LocaleContextHolder.getLocale());

        String linkId = request.getParameter("linkId");
        if (linkId == null) {
            if (m_sLinkId != null) {
                linkId = m_sLinkId;
            }
        }

        LinkIndeciesAction linkIndeciesAction = new LinkIndeciesAction();
        ArrayList<LinkIndexTable> alIndecies = linkIndeciesAction.GetIndecies(request, linkId);
        // Index names and descriptions hold translation keys, and each one is replaced in place by
        // its translated text before the list reaches the view.
        for (LinkIndexTable indexTable : alIndecies) {
            indexTable.setIndexName(i18nCustom.getString(indexTable.getIndexName()));
            indexTable.setIndexDescription(i18nCustom.getString(indexTable.getIndexDescription()));
        }

        LinkTable linkTable = LinkDAO.getLink(linkId);

        List<DocClassCheckbox> checkboxes = getDocumentClasseCheckboxes(linkTable.getAllDocClassInLink(), username, i18nCustom);

        // For example, three classes where the user holds the right for only one give 1, so
        // preventSearch is false; with no rights at all it is 0, and the form blocks searching.
        int enabledCheckboxes = 0;
        for (DocClassCheckbox checkbox : checkboxes) {
            if (!checkbox.isDisabled()) {
                ++enabledCheckboxes;
            }
        }
        request.setAttribute("preventSearch", enabledCheckboxes == 0);

        // The checkboxes are stored in session scope, so they outlive this request, while the
        // other values are request scoped.
        session.setAttribute("alDocClasses", checkboxes);
        request.setAttribute("linkName", linkTable.getLinkName());
        request.setAttribute("indexFilters", alIndecies);
        request.setAttribute("linkId", linkId);

        return mapping.findForward("showIndexesForLinkSearch");
    }

    /**
     * Opens one database connection that is reused for every right check and closed in the finally
     * block, whether the loop succeeds or throws.
     */
    private List<DocClassCheckbox> getDocumentClasseCheckboxes(List<String> documentClassIds, String username, I18NCustom custom) {
        Connection dbConnection = DBUtils.connectToDB();
        try {
            List<DocClassCheckbox> checkboxes = new ArrayList<>();
            for (String id : documentClassIds) {
                // Class ids arrive as strings, and Long.valueOf throws NumberFormatException,
                // uncaught here, for a non-numeric id.
                DocumentClass docClass = ServiceFactory.getDocumentClassService().get(Long.valueOf(id));
                docClass.setName(custom.getString(docClass.getName()));

                // The right name is the prefix plus the class id, so class 42 is checked as
                // "System.Archive.DocClasses.42"; only a result of -1 counts as no right.
                boolean hasRights = Authorization
                        .checkRight(dbConnection, "System.Archive.DocClasses." + docClass.getId(), username, false,
                                false) != -1;
                checkboxes.add(new DocClassCheckbox(docClass, !hasRights));
            }
            return checkboxes;
        } catch (SQLException e1) {
            // Wrapped unchecked because execute declares no checked exceptions.
            throw new RuntimeException(e1);
        } finally {
            try {
                dbConnection.close();
            } catch (SQLException e) {
                // A failed close is only logged, so it neither replaces the returned list nor
                // hides an exception already thrown.
                log.error("Cannot close database connection", e);
            }
        }
    }

    /**
     * Pairs a document class with whether the view should render its checkbox disabled.
     */
    public static class DocClassCheckbox {
        private DocumentClass documentClass;

        private boolean disabled;

        public DocClassCheckbox(DocumentClass documentClass, boolean disabled) {
            this.documentClass = documentClass;
            this.disabled = disabled;
        }

        public DocumentClass getDocumentClass() {
            return documentClass;
        }

        public boolean isDisabled() {
            return disabled;
        }
    }
}
