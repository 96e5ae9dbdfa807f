/*
 * Builds the archive-related default views for one user. A top-level archive entry is added when
 * the archive right check passes. It is followed by a document classes header and one entry per
 * class the document class service returns, then a links header and one entry per link. Headers
 * depend on rights checks, but the per-class and per-link entries are added from the service
 * results whether or not the matching header right passed. Rights go through
 * Authorization.checkRight, with SQLException wrapped in ServiceException.
 */
package com.valdador.pwfl.administration.user.defaultView;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;
import com.valdador.plugin.framework.defaultView.DefaultView;
import com.valdador.plugin.framework.defaultView.DefaultViewProvider;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.exception.ServiceException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import lombok.AllArgsConstructor;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
class ArchiveDefaultViewProvider implements DefaultViewProvider {

    /**
     * Gaps between groups leave room for per-item orders: class i gets 2200 + i + 1, so a 300th
     * class (i = 299) would reach 2500, the links header order.
     */
    private static final int ARCHIVE_ORDER = 2100;
    private static final int DOCUMENT_CLASSES_ORDER = 2200;
    private static final int LINKS_ORDER = 2500;

    private final DocumentClassService documentClassService;
    private final LinkService linkService;
    private final MessageHelperBean messageHelper;

    @Override
    public List<DefaultView> getDefaultViewsForUser(String userId) {
        List<DefaultView> defaultViews = new LinkedList<>();

        int archiveRights = getRights(RightTreeBuilder.builder().system().archive().build(), userId);
        if (hasRights(archiveRights)) {
            defaultViews.add(new DefaultView("archive", messageHelper.getMessage("Archiwum_dokumentow"), "ShowArchiveViews.do", ARCHIVE_ORDER));
        }

        // Appends document class views and then link views after the optional archive entry, so
        // the list keeps that group sequence.
        defaultViews.addAll(getDocumentClassDefaultViews(userId));
        defaultViews.addAll(getLinksDefaultViews(userId));
        return defaultViews;
    }

    private List<DefaultView> getDocumentClassDefaultViews(String userId) {
        List<DefaultView> defaultViews = new ArrayList<>();

        int documentClassRights = getRights(RightTreeBuilder.builder().system().archive().docClasses().build(), userId);
        if (hasRights(documentClassRights)) {
            // The trailing argument is 1 for group headers and 2 for the entries under them, in
            // both groups.
            defaultViews.add(new DefaultView("docclasses", messageHelper.getMessage("Klasy_dokumentow"), "ShowArchiveViews.do", DOCUMENT_CLASSES_ORDER, 1));
        }

        // One translation lookup is made per class, so the cost grows with the number of classes
        // returned.
        List<DocumentClass> documentClasses = documentClassService.getDocumentClassesForUser(userId);
        for (int i = 0; i < documentClasses.size(); i++) {
            DocumentClass documentClass = documentClasses.get(i);
            // Example: the third class (i = 2) with id 7 gets key "docclass_7", a search URL with
            // docclassId=7 and order 2203.
            defaultViews.add(new DefaultView("docclass_" + documentClass.getId(),
                documentClassService.getDocumentClassTranslation(documentClass.getId(), TranslatedFieldType.NAME),
                "ShowIndexesForArchiveSearch.do?docclassId=" + documentClass.getId(), DOCUMENT_CLASSES_ORDER + i + 1, 2));
        }
        return defaultViews;
    }

    private List<DefaultView> getLinksDefaultViews(String userId) {
        List<DefaultView> defaultViews = new ArrayList<>();

        int linkRights = getRights(RightTreeBuilder.builder().system().archive().links().build(), userId);
        if (hasRights(linkRights)) {
            defaultViews.add(new DefaultView("links", messageHelper.getMessage("Zestawy_dokumentow"), "ShowArchiveViews.do?tab=DOCUMENT_LINKS", LINKS_ORDER, 1));
        }

        // Links follow the same pattern; the second link (i = 1) with id 4 gets key "link_4" and
        // order 2502.
        List<Link> links = linkService.getLinks(userId);
        for (int i = 0; i < links.size(); i++) {
            Link link = links.get(i);
            defaultViews.add(new DefaultView("link_" + link.getId(),
                linkService.getLinkTranslation(link.getId(), TranslatedFieldType.NAME),
                "documents/links/" + link.getId() + "/search/result.do", LINKS_ORDER + i + 1, 2));
        }
        return defaultViews;
    }

    /**
     * Wraps the checked SQLException so callers need not declare it; the two boolean flags are
     * passed as false on every check.
     */
    private int getRights(String rightPath, String userId) {
        try {
            return Authorization.checkRight(rightPath, userId, false, false);
        } catch (SQLException e) {
            throw new ServiceException(e);
        }
    }

    /**
     * Only results 1 and 0 count as granted; any other value hides the entry.
     */
    private boolean hasRights(int rights) {
        return rights == 1 || rights == 0;
    }
}
