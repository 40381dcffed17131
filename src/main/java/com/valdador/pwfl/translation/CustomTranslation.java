package com.valdador.pwfl.translation;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A text translated by the administrators: the translation of a key into one language.
 */
@Getter
@Setter
@NoArgsConstructor
public class CustomTranslation {

    private Long id;
    /**
     * The key the bundle of CustomTranslationService looks the text up by.
     */
    private String key;
    /** The language, as {@link java.util.Locale#getLanguage()} gives it, e.g. "pl". */
    private String locale;
    private String value;
}
