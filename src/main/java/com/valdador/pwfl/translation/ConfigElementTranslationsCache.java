package com.valdador.pwfl.translation;

import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.springframework.stereotype.Component;

/**
 * Translated texts of configuration elements (views, reports...), kept once read until the
 * element's translations are invalidated, e.g. when the element or its translations change.
 */
@Component
public class ConfigElementTranslationsCache {

    /** Texts by element, then by locale and field. */
    private final Map<ElementKey, Map<TextKey, String>> translations = new ConcurrentHashMap<>();

    /**
     * The element's text in the locale: the cached one, or the one the loader reads (then kept).
     */
    public String getTranslation(Locale locale, TranslatedConfigElementType type, Long id, TranslatedFieldType fieldType,
                                 Supplier<String> loader) {
        // The element's map is created even when nothing is loaded into it.
        Map<TextKey, String> texts = translations.computeIfAbsent(new ElementKey(type, id), k -> new ConcurrentHashMap<>());
        TextKey key = new TextKey(locale, fieldType);
        String text = texts.get(key);
        // A null from the loader is not kept, so a missing translation is loaded again on every
        // call. Two threads may load the same text at once; the later put stays.
        if (text == null) {
            text = loader.get();
            if (text != null) {
                texts.put(key, text);
            }
        }
        return text;
    }

    /**
     * Drops every cached text of the element, in all locales.
     */
    public void invalidateTranslations(TranslatedConfigElementType type, Long id) {
        translations.remove(new ElementKey(type, id));
    }

    /**
     * Value gives equals and hashCode over both fields, which the map keys need.
     */
    @lombok.Value
    private static class ElementKey {
        TranslatedConfigElementType type;
        Long id;
    }

    @lombok.Value
    private static class TextKey {
        Locale locale;
        TranslatedFieldType fieldType;
    }
}
