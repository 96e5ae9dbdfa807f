package com.valdador.pwfl.administration.system;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemPropertiesBean;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * System parameters in the form that links and forms need.
 */
@Component
public class SystemPropertiesHelper {

    static final String HTTP_LINK = "HTTPLink";

    @Autowired
    private SystemPropertiesBean systemProperties;

    /**
     * @return the address under which users reach the system, without a closing slash
     */
    public String prepareHttpLinkParameter() {
        return StringUtils.removeEnd(StringUtils.trimToEmpty(systemProperties.getString(HTTP_LINK)), "/");
    }

    /**
     * @return the codes of the languages that users may choose
     */
    public List<String> getSupportedLanguagesParameter() {
        return Arrays.stream(systemProperties.getString(DefinedSystemParameter.SUPPORTED_LANGUAGES).split("[;,]"))
                .map(String::trim).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
    }
}
