/*
 * Spring repository that gives operation panel rows the inherited Hibernate editable DAO
 * behaviour, with no extra queries.
 */
package com.valdador.pwfl.myViews.service.dao;

import com.talrarex.database.operationPanel.OperationPanelTable;
import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

@Repository
public class OperationPanelTableDaoImpl
		extends HibernateEditableDao<OperationPanelTable, Long>
		implements OperationPanelTableDao {
}
