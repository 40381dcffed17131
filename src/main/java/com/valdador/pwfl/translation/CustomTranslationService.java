/*
 * Serves administrator translations as resource bundles built from the CustomTranslation rows of
 * one language. The bundle function queries those rows in a Hibernate transaction through
 * TransactionWrapper. It copies them into a key-to-value map and wraps the map in a bundle that
 * has no parent.
 */
package com.valdador.pwfl.translation;

import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.function.Function;

import org.springframework.stereotype.Service;

/**
 * The texts the administrators translated themselves, as resource bundles for
 * {@link com.talrarex.i18n.I18NCustom}.
 */
@Service
public class CustomTranslationService {

    /**
     * Gives, for a locale, the bundle of the texts translated into its language, read from the
     * database each time the function is applied.
     */
    public Function<Locale, ResourceBundle> getBundleFunction() {
        // Only the language is used, so the locales pl_PL and pl get the same texts.
        return locale -> new TranslationsBundle(getTranslations(locale.getLanguage()));
    }

    @SuppressWarnings("unchecked")
    private Map<String, String> getTranslations(String language) {
        List<CustomTranslation> translations = TransactionWrapper.get().doInHibernateTransaction(
                (TransactionWrapper.HibernateCallable<List<CustomTranslation>>) session -> session
                        .createQuery("from CustomTranslation where locale = :locale")
                        .setString("locale", language)
                        .list());
        Map<String, String> texts = new HashMap<>();
        for (CustomTranslation translation : translations) {
            // When rows repeat a key, the last row the query returns wins.
            texts.put(translation.getKey(), translation.getValue());
        }
        return texts;
    }

    private static class TranslationsBundle extends ResourceBundle {

        private final Map<String, String> texts;

        TranslationsBundle(Map<String, String> texts) {
            this.texts = texts;
        }

        @Override
        protected Object handleGetObject(String key) {
            // A missing key gives null, after which ResourceBundle.getObject throws
            // MissingResourceException, because no parent bundle is set.
            return texts.get(key);
        }

        @Override
        public Enumeration<String> getKeys() {
            return Collections.enumeration(texts.keySet());
        }
    }
}
