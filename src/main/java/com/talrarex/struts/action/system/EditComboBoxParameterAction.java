/*
 * Prepares the edit page for a combo-box system parameter named by the key request parameter. It
 * loads the parameter from the system parameter service, copies its combo values into DTOs and
 * serializes them to a JSON string. It then forwards to editComboBoxParameter with the key and
 * that JSON. An empty key, or a parameter of any other type, stops the request with an
 * IllegalArgumentException.
 */
package com.talrarex.struts.action.system;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.valdador.pwfl.administration.configuration.ComboValue;
import com.valdador.pwfl.administration.configuration.ParameterType;
import com.valdador.pwfl.administration.configuration.SystemParameter;
import com.valdador.pwfl.administration.system.ComboValueDto;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.springframework.util.Assert;

public class EditComboBoxParameterAction extends Action {
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        String paramKey = request.getParameter("key");
        // Spring's Assert throws IllegalArgumentException with this message when the key is null
        // or empty.
        Assert.isTrue(StringUtils.isNotEmpty(paramKey), "Parameter key is empty");
        SystemParameter parameter = ServiceFactory.getSystemParameterService().getParameter(paramKey);
        if (parameter.getParameterType() == ParameterType.COMBOBOX) {
            List<ComboValueDto> values = getValues(parameter);
            request.setAttribute("key", paramKey);
            // A new ObjectMapper is built for each request. The view receives the values as JSON
            // array text, which is an empty array when the parameter has no combo values.
            request.setAttribute("values", new ObjectMapper().writeValueAsString(values));
            return mapping.findForward("editComboBoxParameter");
        } else {
            throw new IllegalArgumentException("Parameter [" + paramKey + "] is not type of COMBOBOX");
        }
    }

    /**
     * Copies each combo value's id and value into a ComboValueDto, keeping the order returned by
     * getComboValues.
     */
    private List<ComboValueDto> getValues(SystemParameter parameter) {
        List<ComboValue> comboValues = parameter.getComboValues();
        List<ComboValueDto> values = Lists.newArrayList();
        for (ComboValue comboValue : comboValues) {
            Long id = comboValue.getId();
            String value = comboValue.getValue();
            values.add(new ComboValueDto(id, value));
        }
        return values;
    }
}
