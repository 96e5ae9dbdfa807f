package com.valdador.pwfl.administration.system;

import com.valdador.pwfl.administration.configuration.Category;
import com.valdador.pwfl.administration.configuration.ComboValue;
import com.valdador.pwfl.administration.configuration.ParameterType;
import com.valdador.pwfl.administration.configuration.SystemParameter;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A system parameter as the configuration page shows, creates and changes it: its key, its value as
 * text, its type's name, its category's key and, for a combo box, its values.
 */
@Getter
@Setter
@NoArgsConstructor
public class SystemParameterDto {

    private String parameterKey;

    private String value;

    private String parameterType;

    private String categoryName;

    private boolean removable;

    private List<ComboValueDto> comboValues = new ArrayList<>();

    public static SystemParameterDto create(SystemParameter parameter) {
        SystemParameterDto dto = new SystemParameterDto();
        dto.parameterKey = parameter.getKey();
        dto.value = parameter.getValueString();
        dto.parameterType = parameter.getParameterType().name();
        dto.categoryName = parameter.getCategory() == null ? null : parameter.getCategory().getKey();
        dto.removable = parameter.isRemovable();
        for (ComboValue comboValue : parameter.getComboValues()) {
            dto.comboValues.add(new ComboValueDto(comboValue.getId(), comboValue.getValue()));
        }
        return dto;
    }

    /**
     * @return a new parameter of this key, type, category (by its key), value and combo values;
     *         a parameter added on the configuration page may be removed there
     */
    public SystemParameter convert() {
        SystemParameter parameter = new SystemParameter(parameterKey, ParameterType.valueOf(parameterType),
                new Category(categoryName));
        parameter.setValue(value);
        parameter.setRemovable(true);
        for (ComboValueDto comboValue : comboValues) {
            parameter.getComboValues().add(new ComboValue(null, parameter, comboValue.getValue()));
        }
        return parameter;
    }
}
