/*
 * Declares the DAO for operation panel rows, with only the generic editable operations keyed by
 * Long.
 */
package com.valdador.pwfl.myViews.service.dao;

import com.talrarex.database.operationPanel.OperationPanelTable;
import com.valdador.pwfl.support.EditableDao;

public interface OperationPanelTableDao extends EditableDao<OperationPanelTable, Long> {

}
