/*
 * Returns the supported-languages system parameter as the raw configured string, leaving any
 * parsing into locales to the caller.
 */
package com.valdador.pwfl.xpdl.translation;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.i18n.utils.SupportedLanguagesProvider;

import org.springframework.stereotype.Component;

@Component
public class SupportedLanguagesProviderImpl implements SupportedLanguagesProvider {

    @Override
    public String getSupportedLocalesParam() {
        return SystemProperties.getString(DefinedSystemParameter.SUPPORTED_LANGUAGES);
    }

}
