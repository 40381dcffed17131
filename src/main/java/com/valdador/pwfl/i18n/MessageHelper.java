package com.valdador.pwfl.i18n;

import com.talrarex.i18n.I18N;

import java.text.MessageFormat;
import java.util.Locale;

import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Static access to the system's messages ({@link I18N}): the text of a key in the current
 * request's locale or a given one, with arguments put in its {0}, {1}... places.
 */
public final class MessageHelper {

    private MessageHelper() {
    }

    public static String getMessage(String key) {
        return getMessage(key, null, null);
    }

    public static String getMessage(String key, Object[] args) {
        return getMessage(key, null, args);
    }

    public static String getMessage(String key, Locale locale) {
        return getMessage(key, locale, null);
    }

    /**
     * @param locale the language; null means the current request's locale
     * @param args   values for the text's placeholders; with none the text is returned as it
     *               stands (no MessageFormat quoting applies)
     */
    public static String getMessage(String key, Locale locale, Object[] args) {
        // Outside a request, LocaleContextHolder falls back to the JVM's default locale.
        Locale messageLocale = locale != null ? locale : LocaleContextHolder.getLocale();
        String text = new I18N(messageLocale).getString(key);
        // Without arguments the text skips MessageFormat, so apostrophes and braces stay as
        // written. With arguments, a lone apostrophe starts quoting and is dropped.
        if (args == null || args.length == 0) {
            return text;
        }
        return new MessageFormat(text, messageLocale).format(args);
    }
}
