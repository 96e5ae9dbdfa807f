/*
 * Opens the add-system-parameter page by forwarding straight to addSystemParameter. It reads
 * neither the form nor the request and makes no session check.
 */
package com.talrarex.struts.action.system;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class AddingSystemParameter extends Action {

    /**
     * Returns the same forward every time and ignores the form argument.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        return mapping.findForward("addSystemParameter");
    }

}
