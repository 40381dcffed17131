package com.valdador.pwfl.administration.system;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * System parameters in the form their users need them.
 */
@Component
public class SystemPropertiesHelper {

    /** Key of the parameter holding the address under which users reach the system. */
    static final String HTTP_SYSTEM_LINK = "HTTP_SYSTEM_LINK";
    static final String DEFAULT_HTTP_SYSTEM_LINK = "http://localhost:8080/plusworkflow";

    /**
     * The address of the system for links in messages, e.g. "https://host/app".
     */
    public String prepareHttpLinkParameter() {
        // trim, so leading or trailing blanks in the stored value do not end up in links.
        return SystemProperties.getString(HTTP_SYSTEM_LINK, DEFAULT_HTTP_SYSTEM_LINK).trim();
    }

    /**
     * The supported language codes, e.g. [pl, en] for "pl; en".
     */
    public List<String> getSupportedLanguagesParameter() {
        List<String> languages = new ArrayList<>();
        // Blank entries, as in "pl;;en" or after a trailing ';', are skipped, and each code is
        // trimmed.
        for (String language : SystemProperties.getString(DefinedSystemParameter.SUPPORTED_LANGUAGES).split(";")) {
            if (StringUtils.hasText(language)) {
                languages.add(language.trim());
            }
        }
        return languages;
    }
}
