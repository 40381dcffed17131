package com.talrarex.database.virtualtables;

import com.talrarex.database.virtualtables.pk.ColumnPK;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;

/**
 * Entity for one column of a virtual table, keyed by a composite ColumnPK of table id and column
 * id; holds its Type and the Values stored in it.
 */
public class Column {

    public static Logger log = Logger.getLogger(Column.class);

    //primary key
    private ColumnPK columnPK;
    private String name; //nazwa kolumny
    private String description; //opis kolumny
    private Date modified; //kiedy była edytowana
    private List<Value> values; // values dla danej kolumny
    private Type type; //obiekt typu
    private ColumnJsonGenerator cjg = null; //wygodnik converterów do json

    public Column() {
        modified = new Date();
    }

    /*
     * Konstruuje kolumnę z linii tekstu (metadanych o kolumnie) w formacie
     * csv: id;nazwa;opis;idTypu
     */
    public Column(String tableId, String line) {
        modified = new Date();
        columnPK = new ColumnPK();
        columnPK.setTableId(tableId);

        //turning first line into columns
        char separator = ';';
        // Splits "id;name;desc;typeId" by cutting off the first three fields; whatever remains
        // after the third ';' becomes the type id, so it may itself contain ';'. A line with fewer
        // than three separators makes indexOf return -1 and substring throw. Example:
        // "c1;Price;Net price;num" gives id c1, name Price, description "Net price", type num.
        String tmp = new String(line);
        String[] columnData = new String[4];
        int j;
        for (int i = 0; i < (columnData.length - 1); i++) {
            j = tmp.indexOf(separator);
            columnData[i] = tmp.substring(0, j);
            tmp = tmp.substring(j + 1);
        }
        String typeId = tmp;

        String columnId = columnData[0];
        String name = columnData[1];
        String desc = columnData[2];

        // The type is looked up in the database here, so construction fails with a
        // HibernateException when the type id is unknown.
        setType(typeId);
        this.columnPK.setId(columnId);
        this.name = name;
        this.description = desc;
    }

    public Column(String columnId, String tableId, String typeId, String name, String desc) {
        modified = new Date();

        columnPK = new ColumnPK();
        columnPK.setId(columnId);
        columnPK.setTableId(tableId);
        setType(typeId);
        this.name = name;
        this.description = desc;
    }

    /*
     * Zwraca napis jsonowy z polami:
     * 
     * id - id kolumny
     * columnName - nazwa kolumny
     * columnDesc - opis kolumny
     * typeId - id typu
     * typeName - nazwa typu
     * typeDesc - opis typu
     */
    public String toJsonString() {
        // Values are concatenated through JsonHelper.jsonPair; the getType() calls throw
        // NullPointerException if no type was ever set.
        String result = "{";
        result += JsonHelper.jsonPair("id", this.getId()) + ",";
        result += JsonHelper.jsonPair("columnName", this.getName()) + ",";
        result += JsonHelper.jsonPair("columnDesc", this.getDescription()) + ",";
        result += JsonHelper.jsonPair("typeId", this.getType().getId()) + ",";
        result += JsonHelper.jsonPair("typeName", this.getType().getName()) + ",";
        result += JsonHelper.jsonPair("typeDesc", this.getType().getDescription());
        result += "}";

        return result;
    }
    /**
     * Loads the Type inside a Hibernate transaction and assigns it only when found; an unknown id
     * is logged and rethrown as HibernateException, leaving the previous type unchanged.
     */
    public void setType(String typeId) {
        TransactionWrapper.get().doInHibernateTransaction(
        		(TransactionWrapper.HibernateRunnable) session -> {
		        Type type = (Type) session.get(Type.class, typeId);
		        if ((type == null) || (type.getId() == null)) {
		        log.error("nie znaleziono typu o id: " + typeId);
		        throw new HibernateException("nie znaleziono typu o id: " + typeId,
		        new Exception());
		        }
		        this.type = type;
		});
    }

    // gettery i settery po tym                  
    public String getId() {
        return columnPK.getId();
    }
    public void setId(String columnId) {
        this.columnPK.setId(columnId);
    }
    public String getTableId() {
        return columnPK.getTableId();
    }
    public void setTableId(String tableId) {
        this.columnPK.setTableId(tableId);
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getDescription() {
        return description;
    }
    public void setDescription(String desc) {
        this.description = desc;
    }
    public List<Value> getValues() {
        return values;
    }
    public void setValues(List<Value> values) {
        this.values = values;
    }
    public ColumnPK getColumnPK() {
        return columnPK;
    }
    public void setColumnPK(ColumnPK columnPK) {
        this.columnPK = columnPK;
    }
    public Type getType() {
        return type;
    }
    public void setType(Type type) {
        this.type = type;
    }
    protected Date getModified() {
        return modified;
    }
    protected void setModified(Date modified) {
        this.modified = modified;
    }
    /**
     * Generuje obraz kolumny dla columnModel do formatu json
     *
     * @return obraz pola dla columnModel w formacie Json
     */
    public String getJsonColumn4ColumnModel() {
        // The generator is created lazily once and reused, so later changes to this column are
        // seen only if ColumnJsonGenerator reads them at call time.
        if (cjg == null) {
            cjg = new ColumnJsonGenerator(this);
        }
        return cjg.getJsonColumn4ColumnModel();
    }
    /**
     * Generuje obraz tej kolumny jako pole json'owe dla data store
     *
     * @return obraz pola w formacie Json
     */
    public String getJsonFieldForDataStore() {
        if (cjg == null) {
            cjg = new ColumnJsonGenerator(this);
        }
        return cjg.getJsonFieldForDataStore();
    }
}
