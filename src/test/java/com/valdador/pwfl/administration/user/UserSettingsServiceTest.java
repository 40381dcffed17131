/*
 * Checks the per-user settings service on a user saved with only a random name. It covers defaults
 * when nothing is set, values after setting page size, language, e-mail and default view, and
 * defaults again after the language is set to "default" and the page size to null. Settings are
 * passed in as strings and read back typed by getUserPageSize and getUserLocale. The finally block
 * deletes the user by its object id.
 */
package com.valdador.pwfl.administration.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valdador.pwfl.administration.user.UserSettingsService.UserSetting;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.test.TestContext;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.Collections;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class UserSettingsServiceTest {

    @Test
    void storesAndReadsSettingsWithDefaultsWhenUnset() throws Exception {
        TestContext.start();
        UserSettingsService settings = ServiceFactory.getUserSettingsService();
        User user = new User();
        // "t" plus eight hex characters, unique per run.
        user.setUserName("t" + UUID.randomUUID().toString().substring(0, 8));
        TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> session.save(user));
        String name = user.getUserName();
        try {
            // unset: page size 10, the first supported language, no e-mail opt-out
            assertEquals(10, settings.getUserPageSize(name));
            assertEquals(new Locale("pl"), settings.getUserLocale(name));
            assertNull(settings.getSetting(name, UserSetting.EMAILS));
            assertEquals(Collections.singletonList("operationPanel"), settings.getDefaultUserViews(name).stream()
                    .map(UserViewDataDto::getViewId).collect(Collectors.toList()));

            // Values go in as strings; page size "30" reads back as the int 30.
            settings.setUserSetting(name, UserSetting.PAGE_SIZE.getName(), "30");
            settings.setUserSetting(name, UserSetting.LANGUAGE.getName(), "en");
            settings.setUserSetting(name, UserSetting.EMAILS.getName(), "off");
            settings.setUserSetting(name, UserSetting.DEFAULT_VIEW.getName(), "operationPanel");
            assertEquals(30, settings.getUserPageSize(name));
            assertEquals(new Locale("en"), settings.getUserLocale(name));
            assertEquals("off", settings.getSetting(name, UserSetting.EMAILS));
            assertEquals("operationPanel", settings.getSettings(name).get(UserSetting.DEFAULT_VIEW.getName()));

            // "default" is the system's language again; a removed setting is unset
            settings.setUserSetting(name, UserSetting.LANGUAGE.getName(), "default");
            settings.setUserSetting(name, UserSetting.PAGE_SIZE.getName(), null);
            assertEquals(new Locale("pl"), settings.getUserLocale(name));
            assertEquals(10, settings.getUserPageSize(name));
            // Page size was removed, leaving language, e-mail and default view, so three settings
            // are stored; "default" stays stored even though the locale falls back.
            assertEquals(3, settings.getSettings(name).size());

            // Writing for an unknown user throws, while reading that user's default views gives an
            // empty list.
            assertThrows(UserNotFoundException.class, () -> settings.setUserSetting(name + "x", "pageSize", "20"));
            assertEquals(Collections.emptyList(), settings.getDefaultUserViews(name + "x"));
        } finally {
            TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session ->
                    session.delete(session.get(User.class, user.getObjectId())));
        }
    }
}
