package com.talrarex.i18n;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.servlet.support.RequestContextUtils;

/**
 * The system's own texts: the bundle {@value #BUNDLE} on the classpath, in one language.
 */
public class I18N extends AbstractI18N {

    /** Base name of the system's message bundle on the classpath. */
    public static final String BUNDLE = "bundles/plusworkflow";

    /** Texts in the locale of the current request (or the default locale outside a request). */
    public I18N() {
        // The cast picks the Locale constructor; a bare null would be ambiguous with the
        // HttpServletRequest one.
        this((Locale) null);
    }

    public I18N(Locale locale) {
        super(locale);
    }

    /** Texts in the locale Spring resolves for the request (without a request, as the no-argument constructor). */
    public I18N(HttpServletRequest request) {
        // A null request falls through to the request locale held by LocaleContextHolder.
        this(request != null ? RequestContextUtils.getLocale(request) : null);
    }

    @Override
    protected ResourceBundle loadBundle(Locale locale) {
        // Reads from this class's class loader with CONTROL, so there is no default-locale
        // fallback and no JDK cache.
        return ResourceBundle.getBundle(BUNDLE, locale, I18N.class.getClassLoader(), CONTROL);
    }
}
