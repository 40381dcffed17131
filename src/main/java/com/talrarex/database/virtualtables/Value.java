/*
 * Represents one table cell addressed by a composite key of table id, column id and row id, plus
 * the cell text, the last editing user and a modification date. The row, column and table
 * accessors read and write through the ValuePK, so the key object must exist before any of them is
 * called. The static exists method checks the database for a key without loading the cell into the
 * caller.
 */
package com.talrarex.database.virtualtables;

import com.talrarex.database.virtualtables.pk.ValuePK;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.Date;

import org.apache.log4j.Logger;

public class Value {
    public static Logger log = Logger.getLogger(Value.class);
    //pola
    private ValuePK valuePK;
    private String cellValue; //wartość komórki
    private String userId; //id usera, które ostatnio modyfikowało komórkę
    private Date modified; //kiedy komórka ostatnio wartość w komórce zmieniona

    /**
     * Creating the ValuePK here lets setRowId, setVcolumnId and setVtableId work on a fresh
     * instance; replacing it with setValuePK(null) would make those calls throw
     * NullPointerException.
     */
    public Value() {
        modified = new Date();
        valuePK = new ValuePK();
    }
    
    /**
     * Uses session.get with the whole composite key, so all three parts must match a stored row
     * for the result to be true.
     */
    public static boolean exists(ValuePK valuePk) {
	 	return (Boolean) TransactionWrapper.get().doInHibernateTransaction(
	 			(TransactionWrapper.HibernateCallable) session -> {
		        Value v = (Value) session.get(Value.class, valuePk);
		        if (v != null)
		            return true;
		        else
		            return false;
	 	});
	 }

    public Value(String tableId, String columnId, String cellValue, int rowId, String userId) {
        // modified is set only at construction; none of the setters below refresh it, so it
        // changes only through setModified.
        modified = new Date();
        valuePK = new ValuePK();
        valuePK.setTableId(tableId);
        valuePK.setColumnId(columnId);
        valuePK.setRowId(rowId);
        this.cellValue = cellValue;
        this.userId = userId;
    }

    public String getCellValue() {
        return cellValue;
    }

    public Date getModified() {
        return modified;
    }

    public int getRowId() {
        return valuePK.getRowId();
    }

    public String getUserId() {
        return userId;
    }

    public ValuePK getValuePK() {
        return valuePK;
    }

    public String getVcolumnId() {
        return valuePK.getColumnId();
    }

    public String getVtableId() {
        return valuePK.getTableId();
    }

    public void setCellValue(String cellValue) {
        this.cellValue = cellValue;
    }

    /**
     * Sets the text and the editing user together so the two cannot drift apart; the public
     * single-argument variant leaves userId untouched.
     */
    protected void setCellValue(String cellValue, String userId) {
        this.cellValue = cellValue;
        this.userId = userId;
    }

    protected void setModified(Date modified) {
        this.modified = modified;
    }

    public void setRowId(int rowId) {
        valuePK.setRowId(rowId);
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setValuePK(ValuePK valuePK) {
        this.valuePK = valuePK;
    }

    public void setVcolumnId(String vcolumnId) {
        this.valuePK.setColumnId(vcolumnId);
    }

    public void setVtableId(String vtableId) {
        this.valuePK.setTableId(vtableId);
    }

}
