package com.valdador.pwfl.view;

import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.view.dto.ViewDto;

/**
 * The users' saved views.
 */
public interface ViewService {

    /**
     * The view of the given id, or null when there is none.
     */
    ViewDto getUserSearchView(String id);

    /**
     * The view's name or description in the locale of the current request.
     */
    String getViewTranslation(Long viewId, TranslatedFieldType fieldType);
}
