package com.valdador.pwfl.translation.configElements;

import com.talrarex.database.IndexTable;

import lombok.Getter;
import lombok.Setter;

/**
 * The translation of a document class index's name or description into one locale.
 */
@Getter
@Setter
public class DocumentClassIndexTranslation {

    private Long id;
    private String locale;
    private String value;
    private IndexTable translatedEntity;
    /**
     * Which of the index's texts this translates; with locale it picks one text.
     */
    private TranslatedFieldType translatedFieldType;
}
