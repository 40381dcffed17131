/*
 * JPA entity that stores one localized string for one field of a report, keyed by locale and a
 * TranslatedFieldType, and converts itself into the ReportTranslationWrapper transfer object. Each
 * row points to its report through a lazily fetched many-to-one link on translated_entity_id.
 */
package com.valdador.pwfl.translation.configElements;

import com.talrarex.database.ReportsTable;
import com.valdador.pwfl.report.ReportTranslationWrapper;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "pm_reports_translations")
@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ReportTranslation {

    private static final String SEQ = "pm_reports_translations_id_seq";

    /**
     * Matches the name of the translatedEntity field, so it can serve as the attribute path when
     * joining to the report.
     */
    public static final String JOIN_TRANSLATED_ENTITY = "translatedEntity";

    /**
     * Ids come from the named database sequence. Property access makes the provider read and write
     * the id through its getter and setter rather than the field.
     */
    @Id
    @Column(nullable = false)
    @Access(AccessType.PROPERTY)
    @GeneratedValue(strategy = GenerationType.AUTO, generator = SEQ)
    @SequenceGenerator(name = SEQ, sequenceName = SEQ)
    private Long id;

    private String locale;

    @Column(length = 1024)
    private String value;

    @JoinColumn(name = "translated_entity_id")
    @ManyToOne(fetch = FetchType.LAZY)
    private ReportsTable translatedEntity;

    @Enumerated(EnumType.STRING)
    @Column(name = "translated_field_type", nullable = false)
    private TranslatedFieldType translatedFieldType;

    /**
     * A translation without a report yields null for both the report id and the report name
     * instead of failing. The other fields are copied as they are.
     */
    public static ReportTranslationWrapper to(ReportTranslation translation) {
        return ReportTranslationWrapper.builder()
                .id(translation.getId())
                .locale(translation.getLocale())
                .value(translation.getValue())
                .translatedReportId(translation.getTranslatedEntity() != null ? translation.getTranslatedEntity().getId() : null)
                .translatedReportName(translation.getTranslatedEntity() != null ? translation.getTranslatedEntity().getReportName() : null)
                .translatedFieldType(translation.getTranslatedFieldType())
                .build();
    }
}
