/*
 * Checks that system parameters stored in a "systemParameters" category are read back typed
 * through SystemProperties and SystemPropertiesHelper. It also checks that a parameter this test
 * does not store reads as a fixed number, and that getString returns the default it is given. The
 * category is committed in its own Hibernate transaction before any read, and the finally block
 * deletes it by id, so no later test sees these values. The last check reads the category through
 * the finder and shows the raw strings are kept untrimmed, so trimming and splitting happen on the
 * typed reads.
 */
package com.valdador.pwfl.administration.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.administration.system.SystemPropertiesHelper;
import com.valdador.pwfl.test.TestContext;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.SpringContext;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class SystemPropertiesTest {

    @Test
    void readsStoredParametersTypedAndUnsetOnesAsDefaults() throws Exception {
        TestContext.start();
        Category category = new Category("systemParameters");
        category.getSystemParameters().add(new SystemParameter(DefinedSystemParameter.DOCUMENT_EXPIRATION_PERIOD.getKey(), " 12 "));
        category.getSystemParameters().add(new SystemParameter(DefinedSystemParameter.EXACT_SEARCH.getKey(), "true"));
        category.getSystemParameters().add(new SystemParameter(DefinedSystemParameter.SUPPORTED_LANGUAGES.getKey(), "pl; en;;de"));
        TransactionWrapper.get().doInHibernateTransaction(session -> {
            session.save(category);
        });
        try {
            // The stored " 12 " still parses to 12, so the spaces around the number are ignored.
            assertEquals(Long.valueOf(12), SystemProperties.getLong(DefinedSystemParameter.DOCUMENT_EXPIRATION_PERIOD));
            assertTrue(SystemProperties.getBoolean(DefinedSystemParameter.EXACT_SEARCH));
            // "pl; en;;de" splits on semicolons into three entries: the space before "en" is
            // trimmed and the empty piece between the two semicolons is dropped.
            assertEquals(Arrays.asList("pl", "en", "de"),
                    SpringContext.getBean(SystemPropertiesHelper.class).getSupportedLanguagesParameter());
            assertEquals(Long.valueOf(3), SystemProperties.getLong(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_BUFFERED_MAXATTEMPTS));
            assertEquals("/webapp/bundles/xpdl",
                    SystemProperties.getString(DefinedSystemParameter.PATH_TO_XPDL_BUNDLE.getKey(), "/webapp/bundles/xpdl"));

            List<Category> categories = FinderFactory.getSystemParameterFinder().getAllCategories("systemParameters");
            // Other categories with the same name may exist, so this one is picked by its id.
            Category read = categories.stream().filter(c -> c.getId().equals(category.getId())).findFirst().get();
            assertEquals(Arrays.asList(" 12 ", "true", "pl; en;;de"),
                    read.getSystemParameters().stream().map(SystemParameter::getValue).collect(Collectors.toList()));
        } finally {
            TransactionWrapper.get().doInHibernateTransaction(session -> {
                session.delete(session.get(Category.class, category.getId()));
            });
        }
    }
}
