package com.talrarex.struts.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valdador.pwfl.StartTestContext;

import java.util.List;

import org.apache.struts.action.ActionServlet;
import org.junit.jupiter.api.Test;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * Admin pages asked for with no user signed in (none ever, or the session expired), through the Struts
 * servlet of the start: the disconnect page.
 */
class SignedOutAdminActionsTest {

    @Test
    void aRequestWithNoUserGetsTheDisconnectPage() throws Exception {
        XmlWebApplicationContext root = StartTestContext.context(null, "/WEB-INF/applicationContext.xml");
        ActionServlet struts = StartTestContext.struts(root);
        try {
            for (String url : List.of("/DeleteDelegation.do?delegationId=-1", "/GroupAdmin.do")) {
                assertEquals("/WEB-INF/jsp/reports/disconnect.jsp", StartTestContext.struts(struts, url, null, null).getAttribute("forwardedUrl"), url);
            }
        } finally {
            struts.destroy();
            root.close();
        }
    }
}
