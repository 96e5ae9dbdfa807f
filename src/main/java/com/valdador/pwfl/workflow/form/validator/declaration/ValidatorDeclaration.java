/*
 * Validator form of a button component declaration, copying its id, condition, action, inactive
 * flag, parameters, confirmation, error and custom description, and offering a shortened
 * description.
 */
package com.valdador.pwfl.workflow.form.validator.declaration;

import com.valdador.pwfl.workflow.form.component.declaration.ButtonComponentDeclaration;

import org.apache.commons.lang3.StringUtils;

public class ValidatorDeclaration extends ButtonComponentDeclaration {

    private static final int MAX_SHORTENED_CUSTOM_DESCRIPTION_LENGTH = 30;

    public ValidatorDeclaration(ButtonComponentDeclaration component) {
        super(component.getId(), component.getCondition(), component.getAction(), component.isInactive());
        setParameters(component.getParameters());
        setConfirmation(component.getConfirmation());
        setError(component.getError());
        setCustomDescription(component.getCustomDescription());
    }

    /**
     * A blank description gives an empty string. Trimmed text of up to 30 characters is returned
     * as is, and longer text is cut to 30 characters plus "...", so a 45-character description
     * becomes 33 characters.
     */
    public String getShortenedCustomDescription() {
        if (StringUtils.isBlank(customDescription)) {
            return "";
        }

        String trimmedCustomDescription = customDescription.trim();
        if (trimmedCustomDescription.length() <= MAX_SHORTENED_CUSTOM_DESCRIPTION_LENGTH) {
            return trimmedCustomDescription;
        }

        return trimmedCustomDescription.substring(0, MAX_SHORTENED_CUSTOM_DESCRIPTION_LENGTH) + "...";
    }

}
