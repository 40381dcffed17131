package com.valdador.pwfl.i18n;

import java.util.Locale;

import org.springframework.stereotype.Component;

/**
 * The system's messages as a Spring bean, for services that have them injected; same texts as
 * {@link MessageHelper}.
 */
@Component
public class MessageHelperBean {

    /** The text of the key in the current request's locale, with the arguments filled in. */
    public String getMessage(String key, Object... args) {
        // Called with no arguments, args is an empty array, so the text comes back unformatted.
        return MessageHelper.getMessage(key, null, args);
    }

    /** The text of the key in the given locale, with the arguments filled in. */
    public String getMessage(String key, Locale locale, Object[] args) {
        return MessageHelper.getMessage(key, locale, args);
    }
}
