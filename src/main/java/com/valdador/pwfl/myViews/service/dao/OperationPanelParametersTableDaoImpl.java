/*
 * Hibernate implementation of the parameter lookups. Each method builds a criteria query on two
 * columns, a fixed type text and the params text, and runs it through the inherited
 * findByCriteria.
 */
package com.valdador.pwfl.myViews.service.dao;

import com.talrarex.database.operationPanel.OperationPanelParametersTable;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository
public class OperationPanelParametersTableDaoImpl
		extends HibernateEditableDao<OperationPanelParametersTable, Long>
		implements OperationPanelParametersTableDao {

	@Override
	public List<OperationPanelParametersTable> getOperationPanelParametersWithLinkId (Long id) {		
		// Matches rows whose type is "link" and whose params text equals the id's decimal string.
		// For example, id 42 matches params "42" but not "042". The view lookup below does the
		// same with type "myview".
		DetachedCriteria dc = DetachedCriteria.forClass(OperationPanelParametersTable.class)
				.add(Restrictions.eq("type", "link"))
				.add(Restrictions.eq("params", id.toString())
				);
		return super.findByCriteria(dc);
	}
	
	@Override
	public List<OperationPanelParametersTable> getOperationPanelParametersWithViewId(Long viewId) {
		DetachedCriteria dc = DetachedCriteria.forClass(OperationPanelParametersTable.class)
				.add(Restrictions.eq("type", "myview"))
				.add(Restrictions.eq("params", viewId.toString())
				);
		return super.findByCriteria(dc);
	}
}
