/*
 * Describes one search view: its name, description, access level and owning user, strings for its
 * source, values and display options, and containers of its variables, sharing entries and result
 * marks.
 */
package com.valdador.pwfl.configuration.dto.view;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoConfigObject;
import com.valdador.pwfl.view.ViewAccessLevel;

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
    private ViewAccessLevel accessLevel;
    private String userName;
    private String source;
    private String values;
    /**
     * These display options are held as strings, not booleans.
     */
    private String showFormOnResult;
    private String acceptManyTasks;
    private String showSearchResultOnResult;
    /**
     * The three containers are created with the object, so none is null after construction.
     */
    private ConfigurationDtoViewVariablesContainer variables = new ConfigurationDtoViewVariablesContainer();
    private ConfigurationDtoViewProtectionsContainer protections = new ConfigurationDtoViewProtectionsContainer();
    private ConfigurationDtoViewVariablesDistinguishContainer variableDistinguish = new ConfigurationDtoViewVariablesDistinguishContainer();

    /**
     * Sets the name, access level and owner together; the name also goes to the parent
     * constructor.
     */
    public ConfigurationDtoView(String viewName, ViewAccessLevel accessLevel, String userName) {
        super(viewName);
        this.viewName = viewName;
        this.accessLevel = accessLevel;
        this.userName = userName;
    }

    /** As the views' table holds it (UserSearchViewTable), so the transfer compares either with these. */
    public static final ViewAccessLevel ACCESS_LEVEL_PUBLIC = ViewAccessLevel.PUBLIC;
    /**
     * The private counterpart of the public constant above.
     */
    public static final ViewAccessLevel ACCESS_LEVEL_PRIVATE = ViewAccessLevel.PRIVATE;
}
