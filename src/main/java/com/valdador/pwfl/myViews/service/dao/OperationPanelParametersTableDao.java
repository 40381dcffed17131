/*
 * Declares lookups that return operation panel parameter rows pointing at a given link or a given
 * view, on top of the generic editable DAO keyed by Long.
 */
package com.valdador.pwfl.myViews.service.dao;

import com.talrarex.database.operationPanel.OperationPanelParametersTable;
import com.valdador.pwfl.support.EditableDao;

import java.util.List;

public interface OperationPanelParametersTableDao extends EditableDao<OperationPanelParametersTable, Long> {
	
	List<OperationPanelParametersTable> getOperationPanelParametersWithLinkId(Long id);
	List<OperationPanelParametersTable> getOperationPanelParametersWithViewId(Long id);

}
