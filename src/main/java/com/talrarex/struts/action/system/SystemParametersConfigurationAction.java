/*
 * Builds the system parameter configuration page for a logged-in user. It fetches every category
 * under systemParameters from a Spring-managed finder and turns them into sorted DTOs. It then
 * hands them to the view as one JSON string escaped for JavaScript. A request without a session,
 * or without a username in it, is forwarded to welcome instead.
 */
package com.talrarex.struts.action.system;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.administration.configuration.Category;
import com.valdador.pwfl.administration.configuration.SystemParameterFinder;
import com.valdador.pwfl.administration.system.CategoryDto;
import com.valdador.pwfl.util.SpringContext;

import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SystemParametersConfigurationAction extends Action {

    /**
     * One mapper instance is shared by every request to this action.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        HttpSession session = request.getSession(false);
        if (session == null || session.getAttribute("username") == null) {
            return mapping.findForward("welcome");
        }

        SystemParameterFinder service = SpringContext.getBean(SystemParameterFinder.class);
        List<Category> categories = service.getAllCategories("systemParameters");
        List<CategoryDto> categoriesDto = generateDto(categories);

        // escapeJavaScript escapes quotes, backslashes and control characters in the JSON text, so
        // the page can place it inside a quoted JavaScript string.
        request.setAttribute("categories", StringEscapeUtils.escapeJavaScript(mapper.writeValueAsString(categoriesDto)));
        return mapping.findForward("systemParametersConfigurationAction");
    }

    /**
     * Converts each category with CategoryDto.create, then sorts the whole list in place with
     * CategoryDto.sort before returning it. An empty input gives an empty list.
     */
    public List<CategoryDto> generateDto(List<Category> categories) {
        List<CategoryDto> categoryList = new LinkedList<CategoryDto>();
        for (Category category : categories) {
            categoryList.add(CategoryDto.create(category));
        }
        CategoryDto.sort(categoryList);
        return categoryList;

    }
}
