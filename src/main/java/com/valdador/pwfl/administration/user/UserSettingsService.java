package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.administration.system.SystemPropertiesHelper;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.i18n.MessageHelperBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The settings each user makes for himself (page size, language, e-mail notifications, default
 * view), stored by name with the user. An unset setting reads as null; page size and locale then
 * fall back to their defaults.
 */
@Service
@Transactional
public class UserSettingsService {

    /** The settings the system reads, by the name they are stored under. */
    public enum UserSetting {
        PAGE_SIZE("pageSize"),
        LANGUAGE("language"),
        /** "off" turns e-mail notifications off. */
        EMAILS("emails"),
        DEFAULT_VIEW("defaultView");

        private final String name;

        UserSetting(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    static final int DEFAULT_PAGE_SIZE = 10;
    /** The language setting that stands for the system's default language. */
    static final String DEFAULT_LANGUAGE = "default";
    /** The view id of the operation panel, which every user may open. */
    static final String OPERATION_PANEL_VIEW = "operationPanel";

    @Autowired
    private UserService userService;
    @Autowired
    private SystemPropertiesHelper systemPropertiesHelper;
    @Autowired
    private MessageHelperBean messageHelper;

    /** All settings of the user by name; empty for an unknown user. */
    @Transactional(readOnly = true)
    public Map<String, String> getSettings(String userName) {
        User user = userService.getUser(userName);
        // A copy, so a caller that changes the map does not change the user's own settings. An
        // unknown user gets an empty map that cannot be changed.
        return user == null ? Collections.emptyMap() : new HashMap<>(user.getSettings());
    }

    /** The stored value, or null when unset or the user is unknown. */
    @Transactional(readOnly = true)
    public String getSetting(String userName, UserSetting setting) {
        return getSetting(userName, setting.getName());
    }

    @Transactional(readOnly = true)
    public String getSetting(String userName, String settingName) {
        // Each call loads the user again. An unknown user and an unset setting both give null.
        return getSettings(userName).get(settingName);
    }

    /** Stores the value under the name; a null value removes the setting. */
    public void setUserSetting(String userName, String settingName, String value) throws UserNotFoundException {
        User user = userService.getUser(userName);
        // Unlike the readers, which give null or empty, writing for an unknown user fails.
        if (user == null) {
            throw new UserNotFoundException("There is no user " + userName);
        }
        if (value == null) {
            // Removing rather than storing null means the setting reads as unset again, and the
            // defaults apply.
            user.getSettings().remove(settingName);
        } else {
            user.getSettings().put(settingName, value);
        }
    }

    /** The number of rows per page the user chose, 10 when unset. */
    @Transactional(readOnly = true)
    public int getUserPageSize(String userName) {
        String pageSize = getSetting(userName, UserSetting.PAGE_SIZE);
        // Surrounding spaces are allowed, e.g. " 25 " gives 25. Text that is not a number throws
        // NumberFormatException.
        return StringUtils.isBlank(pageSize) ? DEFAULT_PAGE_SIZE : Integer.parseInt(pageSize.trim());
    }

    /**
     * The language the user chose, or the system's default language (the first supported one)
     * when unset or set to "default".
     */
    @Transactional(readOnly = true)
    public Locale getUserLocale(String userName) {
        String language = getSetting(userName, UserSetting.LANGUAGE);
        if (StringUtils.isBlank(language) || DEFAULT_LANGUAGE.equals(language)) {
            language = systemPropertiesHelper.getSupportedLanguagesParameter().get(0);
        }
        // Any other value, e.g. "pl", becomes the locale's language as it is, without a check that
        // it is supported.
        return new Locale(language);
    }

    /**
     * The views the user may choose as default view: the operation panel, for every existing user.
     * The views that need a right are not offered yet.
     */
    @Transactional(readOnly = true)
    public List<UserViewDataDto> getDefaultUserViews(String userName) {
        List<UserViewDataDto> views = new ArrayList<>();
        // An unknown user gets an empty list, not an error.
        if (userService.getUser(userName) != null) {
            views.add(UserViewDataDto.builder()
                    .viewId(OPERATION_PANEL_VIEW)
                    .viewName(messageHelper.getMessage("Panel_uzytkownika"))
                    .build());
        }
        return views;
    }
}
