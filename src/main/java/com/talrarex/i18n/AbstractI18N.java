package com.talrarex.i18n;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.springframework.context.i18n.LocaleContextHolder;

/**
 * Base of the translators: looks keys up in one resource bundle per locale, kept in a shared cache
 * until {@link #refresh()}. A key that has no text is answered with the key itself.
 */
public abstract class AbstractI18N {

    private static final Logger log = Logger.getLogger(AbstractI18N.class);

    /**
     * Reads bundles without the JVM's default locale as fallback (a missing language falls back to
     * the base bundle) and without ResourceBundle's own cache, so the cache below is the only one.
     */
    protected static final ResourceBundle.Control CONTROL = new ResourceBundle.Control() {
        @Override
        public List<String> getFormats(String baseName) {
            // Only .properties files are read, never bundle classes.
            return ResourceBundle.Control.FORMAT_PROPERTIES;
        }

        @Override
        public Locale getFallbackLocale(String baseName, Locale locale) {
            // Without this, a missing language would fall back to the JVM's default locale (e.g.
            // de on a pl JVM would show pl) instead of the base bundle.
            return null;
        }

        @Override
        public long getTimeToLive(String baseName, Locale locale) {
            // ResourceBundle keeps no copy, so after refresh() the files are really read again.
            return ResourceBundle.Control.TTL_DONT_CACHE;
        }
    };

    /** Bundles found so far, by translator class and locale; empty when there is none. */
    private static final Map<String, Optional<ResourceBundle>> BUNDLES = new ConcurrentHashMap<>();

    protected final Locale locale;

    /**
     * @param locale the language to translate to; null means the current request's locale
     */
    protected AbstractI18N(Locale locale) {
        // The locale is fixed here, so a translator keeps the request's locale even when used
        // later.
        this.locale = locale != null ? locale : LocaleContextHolder.getLocale();
    }

    /**
     * Forgets every bundle read so far, so the next look-up reads the bundles (and the custom
     * translations) anew.
     */
    public static void refresh() {
        BUNDLES.clear();
    }

    /**
     * Reads this translator's bundle for a locale.
     *
     * @return the bundle, or null when there is none
     */
    protected abstract ResourceBundle loadBundle(Locale locale);

    private ResourceBundle getBundle() {
        // The key holds the class name because all translators share one map, e.g.
        // "com.talrarex.i18n.I18N|pl_PL". Optional.empty caches a missing bundle, as the map
        // cannot hold null and would otherwise load again on every look-up. loadBundle runs inside
        // computeIfAbsent, so it must not use this map.
        return BUNDLES.computeIfAbsent(getClass().getName() + "|" + locale,
                k -> Optional.ofNullable(loadBundle(locale))).orElse(null);
    }

    /**
     * @return the text of the key, or null when the bundle has none
     */
    protected String find(String key) {
        ResourceBundle bundle = getBundle();
        // getString would throw MissingResourceException for an unknown key; containsKey also
        // looks in the parent bundles.
        if (bundle == null || key == null || !bundle.containsKey(key)) {
            return null;
        }
        return bundle.getString(key);
    }

    /**
     * @return the text of the key in this translator's language, or the key itself (logged) when
     *         there is none
     */
    public String getString(String key) {
        String text = find(key);
        if (text == null) {
            log.warn("No " + getClass().getSimpleName() + " text for key '" + key + "' (" + locale + ")");
            // The key stands in for the text, so a missing text shows the key instead of failing.
            return key;
        }
        return text;
    }
}
