package com.talrarex.struts.form.operationPanel;

import lombok.Getter;
import lombok.Setter;

import org.apache.struts.action.ActionForm;

/**
 * An element of an operation panel: the panel, its name, its type and parameter as "type|param",
 * whether its count is shown, and its position.
 */
@Getter
@Setter
public class OperationPanelParametersForm extends ActionForm {

    private static final long serialVersionUID = 1L;

    private String panelId;

    private String name;

    private String typeParameter;

    private String isCounted;

    private Integer position;
}
