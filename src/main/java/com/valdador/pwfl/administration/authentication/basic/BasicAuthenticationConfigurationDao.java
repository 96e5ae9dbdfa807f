/*
 * Stores basic-authentication configurations under their String ids.
 */
package com.valdador.pwfl.administration.authentication.basic;

import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.support.EditableDao;

import java.util.List;

public interface BasicAuthenticationConfigurationDao extends EditableDao<BasicAuthenticationConfiguration, String> {

    /**
     * Returns every configuration in the order the Sorter gives.
     */
    List<BasicAuthenticationConfiguration> getAll(Sorter sorter);
}
