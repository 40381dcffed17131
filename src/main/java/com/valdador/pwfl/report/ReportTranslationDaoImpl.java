/*
 * Hibernate criteria implementations of the report translation queries, built on the inherited
 * findByCriteria and countByCriteria.
 */
package com.valdador.pwfl.report;

import com.valdador.pwfl.support.HibernateEditableDao;
import com.valdador.pwfl.translation.configElements.ReportTranslation;

import java.util.List;
import java.util.Locale;

import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class ReportTranslationDaoImpl extends HibernateEditableDao<ReportTranslation, Long> implements ReportTranslationDao {
	
	@Override
	public List<ReportTranslation> findByLocale(Locale locale, String... joins) {
		DetachedCriteria detachedCriteria = DetachedCriteria.forClass(ReportTranslation.class);
		// The locale column is compared with the locale's language tag. For example,
		// Locale.forLanguageTag("pt-BR") gives "pt-BR" and Locale.ENGLISH gives "en".
		detachedCriteria.add(Restrictions.eq("locale", locale.toLanguageTag()));
		// Each named association is fetched with a join in the same select. With no names given,
		// the loop does nothing and associations load as mapped.
		for (String join : joins) {
			detachedCriteria.setFetchMode(join, FetchMode.JOIN);
		}
		return findByCriteria(detachedCriteria);
	}

    @Override
    public boolean translationExists(ReportTranslation reportTranslation) {
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(ReportTranslation.class);
        detachedCriteria.add(Restrictions.eq("locale", reportTranslation.getLocale()));
        detachedCriteria.add(Restrictions.eq("translatedEntity", reportTranslation.getTranslatedEntity()));
        detachedCriteria.add(Restrictions.eq("translatedFieldType", reportTranslation.getTranslatedFieldType()));
        // Compares locale, report and field type by equality. A count above zero, from the
        // inherited countByCriteria, means a duplicate exists.
        return countByCriteria(detachedCriteria) > 0;
    }
}
