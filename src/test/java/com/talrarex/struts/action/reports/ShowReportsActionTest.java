/*
 * Stores a private report for a random owner in its own Hibernate transaction. It then requests
 * /ShowReports.do twice through the start's Struts servlet. With that owner in the session and
 * type=private, the request must forward to the typed reports page with exactly the stored report
 * in alReports. With no session user, it must forward to the disconnect page.
 */
package com.talrarex.struts.action.reports;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrarex.database.ReportsTable;
import com.valdador.pwfl.StartTestContext;

import java.util.List;
import java.util.UUID;

import org.apache.struts.action.ActionServlet;
import org.hibernate.SessionFactory;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The reports page of the menu (/ShowReports.do), through the Struts servlet of the start: the
 * signed-in user's reports of the chosen type; without a user, the disconnect page.
 */
class ShowReportsActionTest {

    @Test
    void listsTheUsersReportsOfATypeAndSendsAnonymousRequestsAway() throws Exception {
        XmlWebApplicationContext root = StartTestContext.context(null, "/WEB-INF/applicationContext.xml");
        MockServletContext servletContext = (MockServletContext) root.getServletContext();
        ActionServlet struts = StartTestContext.struts(root);
        try {
            // A UUID owner owns no other reports, which is what makes the single-result check
            // hold.
            String owner = "sr-" + UUID.randomUUID();
            // getCurrentSession needs a bound transaction, so the save runs inside a
            // TransactionTemplate; the generated id it returns is kept for the comparison.
            Long id = new TransactionTemplate(root.getBean(PlatformTransactionManager.class)).execute(status ->
                    (Long) root.getBean(SessionFactory.class).getCurrentSession().save(new ReportsTable(null, "Costs " + owner, "",
                            ReportsTable.REPORT_ACCESS_PRIVATE, owner, "false", "false")));

            MockHttpServletRequest request = new MockHttpServletRequest(servletContext, "GET", "/ShowReports.do");
            request.setServletPath("/ShowReports.do");
            request.getSession().setAttribute("username", owner);
            // The type parameter selects which of the owner's reports are listed.
            request.setParameter("type", "private");
            MockHttpServletResponse response = new MockHttpServletResponse();
            struts.service(request, response);

            assertEquals("/WEB-INF/jsp/reports/showTypedReports.jsp", response.getForwardedUrl());
            List<?> reports = (List<?>) request.getAttribute("alReports");
            assertEquals(1, reports.size());
            // The listed report must be the one saved above, compared by id.
            assertEquals(id, ((ReportsTable) reports.get(0)).getId());

            // No username is put in this session, which is what sends the request to the
            // disconnect page.
            MockHttpServletRequest anonymous = new MockHttpServletRequest(servletContext, "GET", "/ShowReports.do");
            anonymous.setServletPath("/ShowReports.do");
            MockHttpServletResponse away = new MockHttpServletResponse();
            struts.service(anonymous, away);
            assertEquals("/WEB-INF/jsp/reports/disconnect.jsp", away.getForwardedUrl());
        } finally {
            // Destroying the servlet and closing the context happen even when an assertion fails.
            struts.destroy();
            root.close();
        }
    }
}
