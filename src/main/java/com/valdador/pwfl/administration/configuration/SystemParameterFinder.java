package com.valdador.pwfl.administration.configuration;

import java.util.List;

/**
 * Reads the categories of system parameters and the parameters in them.
 */
public interface SystemParameterFinder {

    List<Category> getAllCategories(String... joins);

    /**
     * @return the category of this key, or null when none has it
     */
    Category findCategory(String key);

    List<SystemParameter> findByCategory(String categoryKey, String... joins);
}
