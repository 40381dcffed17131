package com.valdador.pwfl.view;

import com.talrarex.database.UserSearchViewTable;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.translation.ConfigElementTranslationsCache;
import com.valdador.pwfl.translation.TranslatedConfigElementType;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.view.dto.ViewDto;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

/**
 * The users' saved views, read from the view table. Views have no translations of their own
 * here: a view's texts are its name and description, kept in the translations cache until the
 * view changes.
 */
@Service
public class ViewServiceImpl implements ViewService {

    @Autowired
    private ConfigElementTranslationsCache configElementTranslationsCache;

    /**
     * @param id the view's id as text
     */
    @Override
    public ViewDto getUserSearchView(String id) {
        // Long.valueOf throws NumberFormatException for a null or non-numeric id rather than
        // returning null.
        UserSearchViewTable view = getView(Long.valueOf(id));
        if (view == null) {
            return null;
        }
        return ViewDto.builder()
                .id(view.getId())
                .name(view.getViewName())
                .description(view.getViewDescr())
                .userName(view.getUserName())
                .source(view.getSource())
                .build();
    }

    /**
     * The view's name or description; "" for a view without it or one that does not exist.
     */
    @Override
    public String getViewTranslation(Long viewId, TranslatedFieldType fieldType) {
        // The supplier reads the view only when the cache needs the text. The text it gives is the
        // same for every locale; only the cache key includes the locale.
        return configElementTranslationsCache.getTranslation(LocaleContextHolder.getLocale(),
                TranslatedConfigElementType.VIEW, viewId, fieldType, () -> {
                    UserSearchViewTable view = getView(viewId);
                    if (view == null) {
                        return "";
                    }
                    // Every field type other than DESCRIPTION gives the view's name.
                    String text = fieldType == TranslatedFieldType.DESCRIPTION ? view.getViewDescr() : view.getViewName();
                    return Optional.ofNullable(text).orElse("");
                });
    }

    private UserSearchViewTable getView(Long id) {
        // session.get gives null for an unknown id; the callers turn that into null or "".
        return TransactionWrapper.get().doInHibernateTransaction(
                session -> (UserSearchViewTable) session.get(UserSearchViewTable.class, id));
    }
}
