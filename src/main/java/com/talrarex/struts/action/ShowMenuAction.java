/*
 * Builds the main navigation bar entries for the session's user. The class serves both as a Struts
 * Action and as a Tiles Controller, and every entry point stores the result of generateMenu under
 * the request attribute "alMenuItems". generateMenu copies the user's cached tab items, appends
 * the plugin menu entries of the "system.menu.top" section whose conditions hold, and sorts the
 * whole list by order.
 */
package com.talrarex.struts.action;

import com.talrarex.util.MenuData;
import com.talrarex.util.menuitem.MenuTabCache;
import com.valdador.plugin.framework.web.WebFragmentsManager;
import com.valdador.plugin.framework.web.support.MenuEntry;
import com.valdador.pwfl.util.SpringContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;
import org.springframework.core.OrderComparator;

/**
 * This class prepares navigation actions available from the main bar for a
 * user.
 */
public class ShowMenuAction extends Action implements Controller {
    public static Logger log = Logger.getLogger(ShowMenuAction.class);

    public static final String SYSTEM_MENU_SECTION = "system.menu.top";

    /**
     * Resolved once, when the class loads, so the Spring context must already be available by
     * then.
     */
    private static WebFragmentsManager webFragmentsManager = SpringContext.getBean(WebFragmentsManager.class);

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) {

        // getSession() creates a session if none exists, so username may be null here, and it is
        // passed on unchanged.
        String username = (String) request.getSession().getAttribute("username");
        request.setAttribute("alMenuItems", generateMenu(username));

        // No forward is returned; the request attribute is the action's only output.
        return null;
    }

    @Override
    public void perform(ComponentContext tileContext, HttpServletRequest request, HttpServletResponse response,
            ServletContext servletContext) throws ServletException, IOException {

        String username = (String) request.getSession().getAttribute("username");
        request.setAttribute("alMenuItems", generateMenu(username));
    }

    @Override
    public void execute(ComponentContext tileContext, HttpServletRequest request, HttpServletResponse response,
            ServletContext servletContext) throws Exception {
        // The Tiles execute entry point delegates to perform, so both Tiles paths produce the same
        // attribute.
        perform(tileContext, request, response, servletContext);
    }

    public static List<MenuData> generateMenu(String username) {
        ArrayList<MenuData> menuItems = new ArrayList<>();
        // The cached items are copied into a new list, so the sort below reorders only this copy
        // and not the list MenuTabCache returned.
        menuItems.addAll(MenuTabCache.get(username));

        List<MenuEntry> menuEntries = webFragmentsManager.getMenuEntries(SYSTEM_MENU_SECTION);
        for (MenuEntry menuEntry : menuEntries) {
            // Entries whose condition fails are dropped, and each one that passes becomes a
            // MenuData with its path, label and order.
            if (menuEntry.meetsCondition()) {
                menuItems.add(new MenuData(menuEntry.getLinkPath(), menuEntry.getLabel(), menuEntry.getOrder()));
            }
        }

        // Spring's OrderComparator sorts by order value, and the sort is stable, so items with
        // equal order keep their cache-then-plugin sequence.
        OrderComparator.sort(menuItems);
        return menuItems;
    }
}
