/*
 * Checks a user view-settings form and throws ServiceException with a localized message at the
 * first invalid value. validateUserViewConfigureForm fixes the allowed values for each setting.
 * When the change is global, it adds "IGNORE" to every list and first checks the target user or
 * group. Fields left null are skipped, the default view is matched against the current user's
 * views, and the language must be a configured one or "default".
 */
package com.valdador.pwfl.userAppearanceSettings;

import com.talrarex.struts.form.UserViewConfForm;
import com.valdador.pwfl.administration.system.SystemPropertiesHelper;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.UserSettingsService;
import com.valdador.pwfl.administration.user.UserViewDataDto;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.exception.ServiceException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserConfigureFormValidator {

    @Autowired
    private SystemPropertiesHelper systemPropertiesHelper;
    @Autowired
    private MessageHelperBean messageHelper;
    @Autowired
    private UserService userService;
    @Autowired
    private UserSettingsService userSettingsService;

    public void validateUserViewConfigureForm(UserViewConfForm form, boolean isGlobalChange) {
        List<String> acceptedValues = isGlobalChange ? Arrays.asList("on", "off", "IGNORE") : Arrays.asList("on", "off");
        List<String> pageSizeValues = isGlobalChange ? Arrays.asList("10", "20", "30", "50", "IGNORE") : Arrays.asList("10", "20", "30", "50");
        List<String> avatarValues = isGlobalChange ? Arrays.asList("avatarOnly", "avatarWithFirstAndLastName", "IGNORE") : Arrays.asList("avatarOnly", "avatarWithFirstAndLastName");

        // Copied into a new list so that appending "default" and "IGNORE" leaves the helper's own
        // list unchanged. The unsupported-language message later lists this extended set.
        List<String> supportedLanguages = new ArrayList<>(systemPropertiesHelper.getSupportedLanguagesParameter());
        supportedLanguages.add("default");

        if (isGlobalChange) {
            supportedLanguages.add("IGNORE");
            // Runs before any field check, so a missing or unknown target is reported ahead of bad
            // setting values.
            validateResourceForGlobalChange(form);
        }

        validateSettingValue(acceptedValues, form.getEmails());
        validateSettingValue(acceptedValues, form.getNotifs());
        validateSettingValue(pageSizeValues, form.getPageSize());
        validateSettingValue(avatarValues, form.getTaskAvatar());
        validateSettingValue(avatarValues, form.getViewAvatar());

        if (form.getDefaultView() != null) {
            validateDefaultView(form, isGlobalChange);
        }

        if (form.getLanguage() != null && supportedLanguages.stream().noneMatch(listValue -> listValue.equals(form.getLanguage()))) {
            throw new ServiceException(
                    messageHelper.getMessage("Jezyk_nie_jest_wspierany_przez_system") + ". " +
                            messageHelper.getMessage("Wspierane_jezyki", String.join(", ", supportedLanguages))
            );

        }
    }

    private void validateDefaultView(UserViewConfForm form, boolean isGlobal) {
        // Outside the global empty-string case, the id must equal the viewId of one of the calling
        // user's default views. An empty string on a per-user change is therefore rejected. A
        // global change is checked against the caller's views, not the target's.
        if (isGlobal && form.getDefaultView().equals("")) {
            // an empty default view is accepted for a global change
            return;
        } else {
            List<UserViewDataDto> defaultUserViews = userSettingsService.getDefaultUserViews(UserContext.current().getUser().getUserName());
            boolean isViewAvailableForUser = defaultUserViews.stream().anyMatch(userViewDataDto -> userViewDataDto.getViewId().equals(form.getDefaultView()));
            if (!isViewAvailableForUser) {
                throw new ServiceException(messageHelper.getMessage("Uzytkownik_nie_ma_uprawnien_do_podanego_widoku_lub_widok_nie_istnieje"));
            }
        }
    }

    private void validateResourceForGlobalChange(UserViewConfForm form) {
        // isGroup and resourceName must be both null or both non-null; for example, isGroup "true"
        // with no resourceName fails here.
        if ((form.getIsGroup() == null && form.getResourceName() != null) || (form.getIsGroup() != null && form.getResourceName() == null)) {
            throw new ServiceException(messageHelper.getMessage("Brak_definicji_uzytkownika_grupy"));
        }
        // Both blank, such as two empty strings, means no target and ends the check. A blank
        // isGroup with a non-blank name gets past this and then fails the true/false check below.
        if (StringUtils.isBlank(form.getResourceName()) && StringUtils.isBlank(form.getIsGroup())) {
            return;
        }

        validateSettingValue(Arrays.asList("true", "false"), form.getIsGroup());
        // Only "true" selects a group lookup. "false" looks the name up as a user, and either
        // lookup returning null is rejected.
        if (form.getIsGroup().equals("true")) {
            UserGroup group = userService.getGroup(form.getResourceName());
            if (group == null) {
                throw new ServiceException(messageHelper.getMessage("Grupa_o_podanej_nazwie_nie_istnieje"));
            }
        } else {
            User user = userService.getUser(form.getResourceName());
            if (user == null) {
                throw new ServiceException(messageHelper.getMessage("Uzytkownik_nie_istnieje", form.getResourceName()));
            }
        }
    }

    /**
     * A null value counts as not submitted and passes. Any other value must match an entry
     * exactly, case included, so "ON" is rejected.
     */
    private void validateSettingValue(List<String> valueList, String value) {
        if (value == null) {
            return;
        }
        if (!valueList.contains(value)) {
            throw new ServiceException(messageHelper.getMessage("Niepoprawne_wartosci_parametrow"));
        }
    }
}
