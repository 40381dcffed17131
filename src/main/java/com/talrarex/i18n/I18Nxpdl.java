package com.talrarex.i18n;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * Translations of the process definitions (names of packages, processes, activities,
 * participants...), keyed as XpdlKey builds the keys. They are read from properties files in the
 * file system: the bundle path given to {@link #initialize(String)}, e.g. ".../bundles/xpdl" for
 * ".../bundles/xpdl_pl.properties".
 */
public class I18Nxpdl extends AbstractI18N {

    private static final Logger log = Logger.getLogger(I18Nxpdl.class);

    private static volatile ClassLoader bundleLoader;
    private static volatile String bundleName;
    private static volatile File baseBundleFile;

    /** Translations in the locale of the current request. */
    public I18Nxpdl() {
        this(null);
    }

    public I18Nxpdl(Locale locale) {
        super(locale);
    }

    /**
     * Sets the bundle path: a directory followed by the bundle's base name. Bundles read before
     * stay in use until {@link AbstractI18N#refresh()}.
     */
    public static void initialize(String pathToBundle) {
        // The path is made absolute so that getParentFile() is not null for a bare name such as
        // "xpdl".
        File bundle = new File(pathToBundle).getAbsoluteFile();
        // The loader reads a folder URL only when the folder exists (else it is taken as a jar)
        bundle.getParentFile().mkdirs();
        try {
            // The null parent means only this folder is searched, so a bundle of the same name on
            // the application classpath is never picked up.
            bundleLoader = new URLClassLoader(new URL[]{bundle.getParentFile().toURI().toURL()}, null);
            bundleName = bundle.getName();
            // This is the file addMissing appends to; it is read for every locale.
            baseBundleFile = new File(bundle.getPath() + ".properties");
            log.info("XPDL translations: " + bundle.getPath() + "[_<locale>].properties");
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Invalid XPDL bundle path: " + pathToBundle, e);
        }
    }

    /**
     * Adds to the base bundle (the bundle path + ".properties", read for every locale) the texts
     * of the keys it has no text for yet, and refreshes the translations; stored texts stay.
     */
    public static synchronized void addMissing(Map<String, String> texts) throws IOException {
        // initialize must have run first; before that, baseBundleFile is null.
        Properties stored = new Properties();
        // With no file yet, every given key counts as missing.
        if (baseBundleFile.exists()) {
            try (InputStream in = new FileInputStream(baseBundleFile)) {
                stored.load(in);
            }
        }
        Properties missing = new Properties();
        texts.forEach((key, text) -> {
            // A stored key keeps its text, even an empty one.
            if (!stored.containsKey(key)) {
                missing.setProperty(key, text);
            }
        });
        if (!missing.isEmpty()) {
            try (OutputStream out = new FileOutputStream(baseBundleFile, true)) {
                missing.store(out, null);
            }
        }
        // This clears the cached bundles of every translator, not only the XPDL ones.
        refresh();
    }

    @Override
    protected ResourceBundle loadBundle(Locale locale) {
        if (bundleLoader == null) {
            return null;
        }
        try {
            // Throws MissingResourceException when neither the locale's file nor the base file
            // exists; the absence is then cached until refresh().
            return ResourceBundle.getBundle(bundleName, locale, bundleLoader, CONTROL);
        } catch (MissingResourceException e) {
            log.warn("No XPDL translations " + bundleName + " for " + locale);
            return null;
        }
    }

    /**
     * @return the text of the key; when it has none, the text of the fallback key; when neither
     *         has one, the key itself
     */
    public String getString(String key, String fallbackKey) {
        String text = find(key);
        if (text == null) {
            text = find(fallbackKey);
        }
        // When neither key has a text, the warning and the answer name the first key, not the
        // fallback key.
        return text != null ? text : getString(key);
    }
}
