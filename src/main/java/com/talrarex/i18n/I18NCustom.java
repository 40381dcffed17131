package com.talrarex.i18n;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.function.Function;

/**
 * Texts the administrators translated themselves (names of views, reports, parameters...). The
 * bundles come from the function given at start-up by {@link #provideBundleFunction(Function)};
 * a text with no translation stays as it is.
 */
public class I18NCustom extends AbstractI18N {

    /**
     * Volatile because it is set once at start-up and read by request threads.
     */
    private static volatile Function<Locale, ResourceBundle> bundleFunction;

    /** Translations in the locale of the current request. */
    public I18NCustom() {
        this(null);
    }

    public I18NCustom(Locale locale) {
        super(locale);
    }

    /**
     * Sets where the custom translations of a locale come from; {@link AbstractI18N#refresh()}
     * makes bundles read before use it.
     */
    public static void provideBundleFunction(Function<Locale, ResourceBundle> function) {
        bundleFunction = function;
    }

    @Override
    protected ResourceBundle loadBundle(Locale locale) {
        // Read once, so the null check and the call use the same function even if it is replaced
        // meanwhile.
        Function<Locale, ResourceBundle> function = bundleFunction;
        // Without a function there is no bundle, and that absence stays cached until refresh(), so
        // the function must be given before the first look-up.
        return function != null ? function.apply(locale) : null;
    }

    /**
     * Like {@link #getString(String)}, but a text with no translation is returned unchanged without
     * a warning: for texts that may be a key or already plain text.
     */
    public String getStringSilent(String key) {
        // No log here, since a text that is already plain is expected.
        String text = find(key);
        return text != null ? text : key;
    }
}
