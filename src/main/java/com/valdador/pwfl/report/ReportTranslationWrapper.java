/*
 * Holds one translated text of a report, the kind that ReportService.addReportTranslation takes,
 * made by Lombok's builder, setters or constructors.
 */
package com.valdador.pwfl.report;

import com.valdador.pwfl.translation.configElements.TranslatedFieldType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A translation of a report's name or description into one locale.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ReportTranslationWrapper {

    private Long id;
    private String locale;
    private String value;
    private Long translatedReportId;
    private String translatedReportName;
    /**
     * Says which of the report's texts value translates, its name or its description.
     */
    private TranslatedFieldType translatedFieldType;
}
