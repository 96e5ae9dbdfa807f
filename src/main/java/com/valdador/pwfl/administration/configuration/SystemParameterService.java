package com.valdador.pwfl.administration.configuration;

import com.valdador.pwfl.administration.configuration.exception.SystemParameterAlreadyExists;
import com.valdador.pwfl.administration.configuration.exception.SystemParameterNotExists;

import java.util.List;

/**
 * Creates, changes, removes and reads system parameters.
 */
public interface SystemParameterService {

    void create(SystemParameter parameter) throws SystemParameterAlreadyExists;

    void update(SystemParameter parameter);

    boolean updateComboValues(SystemParameter parameter, List<ComboValue> newCombos);

    void delete(String parameterKey) throws SystemParameterNotExists;

    /**
     * @return the parameter, or null when none has this key
     */
    SystemParameter getParameter(String key);

    /**
     * @return whether the value changed and was saved
     */
    boolean updateValue(String newDtoValue, SystemParameter systemParameter);
}
