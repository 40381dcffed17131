package com.valdador.pwfl.administration.structure;

import com.talrarex.i18n.I18NCustom;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.ServiceFactory;

import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

/**
 * Texts of the organisational structure in the current user's language: the administrators'
 * custom translation of the stored text, or the stored text itself.
 */
@Service
public class StructureService {

    public String getPositionTranslation(Long positionId, TranslatedFieldType fieldType) {
        // If get finds no position, position.getName() throws NullPointerException.
        Position position = ServiceFactory.getCustomService(Position.class, Long.class).get(positionId);
        return translate(nameField(fieldType, position.getName()));
    }

    public String getOrganizationalUnitTranslation(Long organizationalUnitId, TranslatedFieldType fieldType) {
        OrganizationalUnit unit = ServiceFactory.getCustomService(OrganizationalUnit.class, Long.class).get(organizationalUnitId);
        return translate(nameField(fieldType, unit.getName()));
    }

    /** Positions and units keep a name only. */
    private static String nameField(TranslatedFieldType fieldType, String name) {
        // Only NAME is accepted. Any other field type, null included, throws instead of returning
        // text.
        if (fieldType != TranslatedFieldType.NAME) {
            throw new IllegalArgumentException("The structure keeps no " + fieldType);
        }
        return name;
    }

    private static String translate(String text) {
        // LocaleContextHolder gives the locale bound to the current thread, or the default locale
        // when none is bound.
        return new I18NCustom(LocaleContextHolder.getLocale()).getStringSilent(text);
    }
}
