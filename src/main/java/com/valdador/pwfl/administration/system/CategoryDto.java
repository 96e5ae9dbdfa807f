package com.valdador.pwfl.administration.system;

import com.valdador.pwfl.administration.configuration.Category;
import com.valdador.pwfl.administration.configuration.SystemParameter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import lombok.Getter;

/**
 * A category of system parameters with its parameters, as the configuration page lists them.
 */
@Getter
public class CategoryDto {

    private String categoryName;

    private List<SystemParameterDto> systemParameters = new ArrayList<>();

    public static CategoryDto create(Category category) {
        CategoryDto dto = new CategoryDto();
        dto.categoryName = category.getKey();
        for (SystemParameter parameter : category.getSystemParameters()) {
            dto.systemParameters.add(SystemParameterDto.create(parameter));
        }
        return dto;
    }

    /**
     * Orders the categories by name, and each one's parameters by key.
     */
    public static void sort(List<CategoryDto> categories) {
        categories.sort(Comparator.comparing(CategoryDto::getCategoryName));
        for (CategoryDto category : categories) {
            category.systemParameters.sort(Comparator.comparing(SystemParameterDto::getParameterKey));
        }
    }
}
