package com.valdador.pwfl.administration.authentication.basic;

import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.support.EditableService;

import java.util.List;

/**
 * The configurations of basic authentication, each under an id that is given, not generated.
 */
public interface BasicAuthenticationConfigurationService extends EditableService<BasicAuthenticationConfiguration, String> {

    List<BasicAuthenticationConfiguration> getAll(Sorter sorter);
}
