/*
 * Uses the validator bean from the real Spring context on user view settings forms. One valid
 * per-user form and one valid group-wide form pass. Then a series of forms, each with one field
 * changed, must each throw a ServiceException with an exact English message. The test saves a
 * throwaway user and group, makes that user the current one and pins the locale, and undoes all
 * three in the finally block.
 */
package com.valdador.pwfl.userAppearanceSettings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talrarex.struts.form.UserViewConfForm;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserInfo;
import com.valdador.pwfl.test.TestContext;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.exception.ServiceException;

import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.springframework.context.i18n.LocaleContextHolder;

class UserConfigureFormValidatorTest {

    private static final String INVALID = "Invalid parameter values";

    @Test
    void acceptsValidSettingsAndRefusesEachInvalidOneWithItsMessage() throws Exception {
        TestContext.start();
        UserConfigureFormValidator validator = SpringContext.getBean(UserConfigureFormValidator.class);
        // An eight-character random suffix keeps these user and group names from clashing with
        // rows left by other runs.
        String tag = "t" + UUID.randomUUID().toString().substring(0, 8);
        User user = new User();
        user.setUserName(tag + "user");
        UserGroup group = new UserGroup();
        group.setName(tag + "group");
        // They are saved and committed in a transaction of their own, so the name checks below can
        // find them.
        TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
            session.save(user);
            session.save(group);
        });
        UserContext.activate(UserInfo.fromEntity(user));
        // The expected messages are English text.
        LocaleContextHolder.setLocale(Locale.ENGLISH);
        try {
            validator.validateUserViewConfigureForm(form(f -> { }), false);
            // a global change for a group; IGNORE keeps a setting and an empty default view is accepted
            validator.validateUserViewConfigureForm(form(f -> {
                f.setEmails("IGNORE");
                f.setPageSize("IGNORE");
                f.setLanguage("IGNORE");
                f.setDefaultView("");
                f.setIsGroup("true");
                f.setResourceName(tag + "group");
            }), true);

            // IGNORE is accepted only in the global form above; the same value is refused for a
            // user's own settings.
            refused(validator, false, INVALID, f -> f.setEmails("IGNORE"));
            refused(validator, false, INVALID, f -> f.setNotifs("yes"));
            // The default 20 passes while 15 is refused, so a well-formed number alone is not
            // enough.
            refused(validator, false, INVALID, f -> f.setPageSize("15"));
            refused(validator, false, INVALID, f -> f.setTaskAvatar("avatar"));
            refused(validator, false, INVALID, f -> f.setViewAvatar("IGNORE"));
            refused(validator, false, "The user has no right to the view, or the view does not exist",
                    f -> f.setDefaultView("reports"));
            refused(validator, false, "The language is not supported by the system. Supported languages: pl, en, default",
                    f -> f.setLanguage("de"));

            // With isGroup false and no resource name, the global change has neither a user nor a
            // group to apply to.
            refused(validator, true, "No user or group given", f -> f.setIsGroup("false"));
            // isGroup must read true or false; yes gets the generic message.
            refused(validator, true, INVALID, f -> {
                f.setIsGroup("yes");
                f.setResourceName(tag + "user");
            });
            // Each name is looked up only as the kind isGroup names: the user's name is not found
            // as a group, and the group's name is not found as a user.
            refused(validator, true, "No group of that name exists", f -> {
                f.setIsGroup("true");
                f.setResourceName(tag + "user");
            });
            refused(validator, true, "User " + tag + "group does not exist", f -> {
                f.setIsGroup("false");
                f.setResourceName(tag + "group");
            });
        } finally {
            // This runs even when an assertion fails, so the thread's user and locale do not carry
            // into later tests and the saved rows are removed.
            UserContext.deactivate();
            LocaleContextHolder.resetLocaleContext();
            TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
                session.delete(user);
                session.delete(group);
            });
        }
    }

    /** A valid configuration of a user's own settings, changed by the edit. */
    private static UserViewConfForm form(Consumer<UserViewConfForm> edit) {
        // This is the baseline every refused case edits, so each case differs from a valid form
        // only in the fields it sets.
        UserViewConfForm form = new UserViewConfForm();
        form.setEmails("on");
        form.setNotifs("off");
        form.setPageSize("20");
        form.setTaskAvatar("avatarOnly");
        form.setViewAvatar("avatarWithFirstAndLastName");
        form.setDefaultView("operationPanel");
        form.setLanguage("pl");
        edit.accept(form);
        return form;
    }

    private static void refused(UserConfigureFormValidator validator, boolean global, String message,
            Consumer<UserViewConfForm> edit) {
        ServiceException refused = assertThrows(ServiceException.class,
                () -> validator.validateUserViewConfigureForm(form(edit), global));
        assertEquals(message, refused.getMessage());
    }
}
