package com.valdador.pwfl.configuration.dto.view;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A search view.
 */
@Getter
@Setter
@NoArgsConstructor
public class ConfigurationDtoView extends ConfigurationDtoConfigObject {

    private String viewName;
    private String viewDescr;
    private String accessLevel;
    private String userName;
    private String source;
    private String values;
    private String showFormOnResult;
    private String acceptManyTasks;
    private String showSearchResultOnResult;
    private ConfigurationDtoViewVariablesContainer variables = new ConfigurationDtoViewVariablesContainer();
    private ConfigurationDtoViewProtectionsContainer protections = new ConfigurationDtoViewProtectionsContainer();
    private ConfigurationDtoViewVariablesDistinguishContainer variableDistinguish = new ConfigurationDtoViewVariablesDistinguishContainer();

    public ConfigurationDtoView(String viewName, String accessLevel, String userName) {
        super(viewName);
        this.viewName = viewName;
        this.accessLevel = accessLevel;
        this.userName = userName;
    }

    public static final String ACCESS_LEVEL_PUBLIC = "PUBLIC";
    public static final String ACCESS_LEVEL_PRIVATE = "PRIVATE";
}
