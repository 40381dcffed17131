/*
 * Spring repository for report rows built on the generic Hibernate editable DAO. Its one query
 * selects the reports whose viewId equals the argument, using a criteria equality restriction.
 */
package com.valdador.pwfl.report;

import com.talrarex.database.ReportsTable;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class ReportDaoImpl extends HibernateEditableDao<ReportsTable, Long> implements ReportDao {

	@Override
	public List<ReportsTable> getReportsByViewId(Long viewId) {
		DetachedCriteria detachedCriteria = DetachedCriteria
									        .forClass(ReportsTable.class)
											.add(Restrictions.eq("viewId", viewId)
									        );
        return findByCriteria(detachedCriteria);
	}
}
