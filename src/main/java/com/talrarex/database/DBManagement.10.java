package com.talrarex.database;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.hibernate.query.SimpleQuery;
import com.talrarex.struts.form.VariableListForm;
import com.talrarex.util.Authorization;
import com.talrarex.util.DocumentData;
import com.talrarex.util.IndexData;
import com.talrarex.util.Tools;
import com.talrarex.util.reports.Report;
import com.talrarex.util.reports.ReportExecutor;
import com.talrarex.util.reports.ReportResults;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import org.apache.log4j.Logger;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;

public class DBManagement {
    
    public static Logger log = Logger.getLogger(DBManagement.class);
    
    @Deprecated
    public static String CONST_DATEFORMAT="yyyy-MM-dd HH:mm:ss";
    @Deprecated
    public static String CONST_ONLYDATEFORMAT="yyyy-MM-dd";
    
    /**
     * Executes the given report with paging and sorting and returns its
     * results as a ReportResults object.
     *
     * @param report Report which contains the SQL query that will be executed
     * @param sUserName
     * @param limit Number of records that will be shown
     * @param offset Number that indicates which record will be shown first
     * @param iSortOrderType Sort type
     * @param sSortColumnName Column name to sort
     * @return ReportResults - column names and records from the database
     */
    public ReportResults ReportCreate(Report report,
            String sUserName,
            int limit, int offset,
            int iSortOrderType, String sSortColumnName) {
        ReportExecutor reportExecutor = new ReportExecutor(report);
        
        return reportExecutor.execute(iSortOrderType, sSortColumnName, offset, limit);
    }
    
    public Map<String, String> variableNamesAndTypes(String query) {
        Connection con = null;
        Statement st = null;
        try {

            con = DBUtils.connectToDB();
            st = con.createStatement();
            ResultSet rs = null;

            String sQuery = NativeDatabase.getImplementation().getLimitQuery(query, 0);

            rs = DBManagement.ExecuteQuery(sQuery, st);
            ResultSetMetaData resultSetMetaData = rs.getMetaData();

            Map<String, String> visibleVars = new LinkedHashMap<>();

            // column name (lower case) -> column type name, for every result column
            for (int i = 1; i < resultSetMetaData.getColumnCount() + 1; i++) {
                String name = resultSetMetaData.getColumnName(i).toLowerCase();
                String type = resultSetMetaData.getColumnTypeName(i);
                visibleVars.put(name, type);
            }
            return visibleVars;
        } catch (Exception e) {
            log.error("Error: " + e.getLocalizedMessage(), e);
            return null;
        } finally {
            if (st != null) {
                try {
                    st.close();
                } catch (SQLException sqle) {
                    log.error(sqle.getMessage(), sqle);
                }
            }
            DBUtils.closeConnection(con);
        }
    }
    
    public int getSizeReportCreate(String sUserName, String sCountQuery) {
        log.trace("******************************getSizeReportCreate********************");
        Connection con = null;
        Statement st = null;
        try {
            int iCount = 0;
            String sQuery = sCountQuery;
            con = ConnectToDB();
            ArrayList<Object> alSqlParams = new ArrayList<>();
            if (!con.isClosed()) {
                st = con.createStatement();
                ResultSet rs = null;
                
                SimpleDateFormat sdf = new SimpleDateFormat(CONST_DATEFORMAT);
                log.info("Query: " + sQuery);
                
                rs = ExecuteQuery(sQuery, st);
                
                ResultSetMetaData metadata = rs.getMetaData();
                while (rs.next()) {
                    iCount = rs.getInt("count");
                }
                
                rs.close();
                st.close();
            }
            log.trace("****************************** Finish getSizeReportCreate**********************");
            return iCount;
        } catch (Exception e) {
            log.error("Exception:" + e.getLocalizedMessage());
            return 0;
        } finally {
            if (st != null) {
                try {
                    st.close();
                } catch (SQLException sqle) {
                    log.error(sqle.getMessage(), sqle);
                }
            }
            CloseConnection(con);
        }
    }
    
    public static ArrayList<String> SearchProcess(HashMap hmIndecies, String sProcessId) {
        
        ArrayList<String> alProcessIds = new ArrayList();
        Connection con = null;
        Statement st = null;
        try {
            con = ConnectToDB();
            
            if (!con.isClosed()) {              
                
                String procTable = "pm_idx_" + sProcessId;
                
                if (!tableExists(con, procTable)) {
                    log.error("Table not found: " + procTable);
                    return alProcessIds;
                }
                Set<String> columnNames = getColumnNames(con, procTable);
                
                st = con.createStatement();
                ResultSet rs = null;
                
                SimpleDateFormat sdf = new SimpleDateFormat(CONST_DATEFORMAT);
                log.info("Start querry");
                String sQuerry = "select processid from " + procTable;
                
                Set keys = hmIndecies.keySet();
                Object[] aObj = keys.toArray();
                for (int y = 0; y < aObj.length; y++) {
                    if (y != 0) {
                        sQuerry += " and ";
                    } else {
                        sQuerry += " where ";
                    } 
                    String sVariable = (String) aObj[y];
                    if (sVariable == null || !columnNames.contains(sVariable.toLowerCase())) {
                        log.error("Column not found: " + sVariable);
                        return alProcessIds;
                    }
                    
                    String sValue = (String) hmIndecies.get(sVariable);
                    if (sValue != null) {
                        sValue = sValue.replace("'", "''");
                    }
                    sQuerry += sVariable + " = '" + sValue + "' ";
                }
                
                log.info("Querry: " + sQuerry);
                rs = ExecuteQuery(sQuerry, st);
                
                while (rs.next()) {
                    String processid = rs.getString("processid");
                    alProcessIds.add(processid);
                }
                
                rs.close();
                st.close();
            }
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
            return alProcessIds;
        } finally {
            if (st != null) {
                try {
                    st.close();
                } catch (SQLException sqle) {
                    log.error(sqle.getMessage(), sqle);
                }
            }
            CloseConnection(con);
        }
        return alProcessIds;
    }
    
    /**
     * <p>
     * Method gets a page of documents of the given document class that match
     * the search pattern given in parameters, together with the total number
     * of matching documents. The base SQL is built from the hmIndecies
     * conditions and the file date range, then
     * {@link Authorization#GetDocClassConditionProtection} adds the security
     * clause to it.
     * </p>
     *
     * @param hmIndecies Collection consisting of indexes (keys) and their
     * searched values on which the database query will be built.
     * @param sDocClassId String that contains the unique id of the DocClass the
     * records will be searched in
     * @param sDateStartFrom Date beginning the scope
     * @param sDateStartTo Date ending the scope
     * @param limit Number of records that will be shown
     * @param offset Number that indicates which record will be shown first
     * @param iSortOrderType Sort type
     * @param iSortColumnNr Number of sorted column
     * @param lRights Rights set on every returned document
     * @return Counted collection of information about documents, where each
     * row contains information about one document.
     */
    public static CountedResult<DocumentData> SearchDocClassCounted(HashMap hmIndecies,
            String sDocClassId,
            String sUserName,
            String sDateStartFrom, String sDateStartTo,
            int limit, int offset,
            int iSortOrderType, int iSortColumnNr, long lRights,
            boolean forceExactSearch) {
                
        Map<IndexTable, String> indexes = ((Map<IndexTable, String>) Optional.ofNullable(hmIndecies)
                .orElseGet(LinkedHashMap::new))
                .entrySet()
                .stream()
                .peek(entry -> entry.setValue(Optional.ofNullable(entry.getValue()).orElse("")))
                .sorted(Map.Entry.comparingByKey(Comparator.nullsLast((Comparator<IndexTable>) Comparator.comparing(IndexTable::getIndexOrderId))))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (oldValue, newValue) -> oldValue, LinkedHashMap::new));

        ArrayList<DocumentData> alDocuments = new ArrayList<>();
        
        //nazwa tablicy przechowującej wartości indeksów aktywnego dokumentu
        String sColumnNamePrefix = "idx000";
        String sIndecesTable = "pm_" + sColumnNamePrefix + sDocClassId;  
        
        SimpleDateFormat sdf = new SimpleDateFormat(CONST_DATEFORMAT);
        SimpleDateFormat sdfsmall = new SimpleDateFormat(CONST_ONLYDATEFORMAT);
        
        String sDocClassName = getDocClass(sDocClassId).getDocClassName();   
        
        String sQuerry = " FROM " + sIndecesTable + " itab JOIN pm_files ftab ON (itab.fileid=ftab.id)";
        
        //parametry data dodania pliku
        if (sDateStartFrom.compareTo("") != 0) {              
            sDateStartFrom = Tools.FormatDateString(sDateStartFrom);

            long time = Date.parse(sDateStartFrom);
            String data= sdf.format(new Date(time));
            
            sQuerry += " and ftab.file_date >= '" + data + "' ";

        }
        if (sDateStartTo.compareTo("") != 0) {
            
            sDateStartTo = Tools.FormatDateString(sDateStartTo);

            long time = Date.parse(sDateStartTo);
            String data= sdf.format(new Date(time));
            
            sQuerry += " and ftab.file_date <= '" + data + "' ";
        }
        
        int iShownVar = 0;
        String sSortIndexId = "";
        Set keys = indexes.keySet();
        Object[] aObj = keys.toArray();
        for (int y = 0; y < aObj.length; y++) {

            IndexTable index = (IndexTable) aObj[y];
            String sValue = indexes.get(index);

            String sName = index.getId().toString();
            String sType = index.getIndexType();

            String sShow = "on";
            String sOperator = "=";

            if (sShow != null) {
                if (sShow.compareToIgnoreCase("on") == 0) {
                    if (iShownVar == (iSortColumnNr - 2)) {
                        sSortIndexId = sName;
                    } 
                    iShownVar++;
                }
                
            }
            
            if (sValue != null && sValue.compareTo("") != 0) {
                if (sType.compareToIgnoreCase("string") == 0 || sType.compareToIgnoreCase("list") == 0) {             
                    sValue = sValue.replaceAll("\\\\", "\\\\\\\\");
                    sQuerry =  DBUtils.createWhereStatement(sQuerry, sColumnNamePrefix + sName, sValue, true, forceExactSearch, false);
                }
                else if (sType.compareToIgnoreCase("integer") == 0
                        || sType.compareToIgnoreCase("float") == 0
                        || sType.compareToIgnoreCase("date") == 0) {
                    sQuerry += " and " + sColumnNamePrefix + sName + " " + sOperator + " '" + sValue.replace("'", "''") + "' ";
                }
            }
        }              
        
        sQuerry = Authorization.GetDocClassConditionProtection(sQuerry, sUserName, sDocClassId);
        
        String countQuerry = "SELECT count(*) AS count " + sQuerry;
        long total = executeCountQuery(countQuerry);
        
        //select
        sQuerry = "SELECT itab.*, ftab.file_date AS file_date " + sQuerry;
        
        //order by
        String sOrderBy = "";
        if (iSortOrderType != 0) {
            sOrderBy = " ORDER BY " + sColumnNamePrefix + sSortIndexId;
        }
        if (iSortOrderType == 2) {
            sOrderBy += " ASC ";
        }
        if (iSortOrderType == 1) {
            sOrderBy += " DESC ";
        }   
        
        sQuerry += sOrderBy;       

        Map<String, Type> scalars = new HashMap<>();
        scalars.put("id", StandardBasicTypes.LONG);
        scalars.put("fileid", StandardBasicTypes.LONG);
        scalars.put("expired", StandardBasicTypes.INTEGER);
        scalars.put("expiretion_date", StandardBasicTypes.TIMESTAMP);
        scalars.put("file_date", StandardBasicTypes.TIMESTAMP);
        
        for (int y = 0; y < aObj.length; y++) {

            IndexTable index = (IndexTable) aObj[y];

            String sName = index.getId().toString();
            String sType = index.getIndexType();
            String sValue = "";
            if (sName == null || sType == null) {
                break;
            } else {
                // ustawienie nazwy kolumny po aliasie tabeli (bez "itab")
                if (sType.compareToIgnoreCase("string") == 0 || sType.compareToIgnoreCase("list") == 0) {
                    scalars.put(sColumnNamePrefix + sName, StandardBasicTypes.STRING);
                }
                else if (sType.compareToIgnoreCase("float") == 0) {
                    scalars.put(sColumnNamePrefix + sName, StandardBasicTypes.DOUBLE);
                }
                else if (sType.compareToIgnoreCase("integer") == 0) {
                    scalars.put(sColumnNamePrefix + sName, StandardBasicTypes.LONG);
                }
                else if (sType.compareToIgnoreCase("date") == 0) {
                    scalars.put(sColumnNamePrefix + sName, StandardBasicTypes.TIMESTAMP);                 
                }
            }
        }
        
        SimpleQuery simpleQuery = new SimpleQuery(sQuerry, scalars);
        List<Map<String,Object>> resultList = simpleQuery.list(offset, limit);
        
        for(Map<String,Object> resultRow : resultList){

            long id = (long) resultRow.get("id");
            long fileId = (long) resultRow.get("fileid");

            Date expiretionDate = (Date) resultRow.get("expiretion_date");           
            String sExpiretionDate = expiretionDate != null ? sdf.format(expiretionDate) : "";
           
            int expired = (int) resultRow.get("expired");

            Date date = (Date) resultRow.get("file_date");           
            String sDocumentDate = date != null ? sdf.format(date) : "";
            
            DocumentData documentData = new DocumentData(id, fileId, sExpiretionDate, sDocumentDate, expired);
            documentData.setLDocClassId(new Long(sDocClassId));
            documentData.setLDocClassName(sDocClassName);  
            documentData.setLDocumentRights(lRights);
            
            for (int y = 0; y < aObj.length; y++) {

                IndexTable index = (IndexTable) aObj[y];

                String sName = index.getId().toString();
                String sType = index.getIndexType();             
                String sValue = ""; 
                Object value = null;
                
                if (sName == null || sType == null) {
                    break;
                } else {
                    // pobranie wartości po aliasie tabeli
                    value = resultRow.get(sColumnNamePrefix + sName);
                    
                    if (sType.compareToIgnoreCase("string") == 0 || sType.compareToIgnoreCase("list") == 0) {
                        sValue = value != null ? (String) value : "";
                    }
                    else if (sType.compareToIgnoreCase("float") == 0) {
                        sValue = value != null ? ((Double) value).toString(): "";
                    }
                    else if (sType.compareToIgnoreCase("integer") == 0) {
                        sValue = value != null ? ((Long) value).toString() : "";
                    }
                    
                    else if (sType.compareToIgnoreCase("date") == 0) {
                        sValue = value != null ? sdfsmall.format(((Date) value)) : "";
                    }
                    
                    IndexData indexData = new IndexData(new Long(sName), sValue);
                    documentData.getAlIndecies().add(indexData);
                }
            }
            alDocuments.add(documentData);
        }

        CountedResult<DocumentData> documents = new CountedResult<>();
        documents.setData(alDocuments);
        documents.setTotal(total);
        return documents;
    }
    
    private static boolean tableExists(Connection con, String tableName) throws SQLException {
        DatabaseMetaData metaData = con.getMetaData();
        for (String pattern : new String[] { tableName, tableName.toLowerCase(), tableName.toUpperCase() }) {
            try (ResultSet rs = metaData.getTables(null, null, pattern, null)) {
                while (rs.next()) {
                    if (tableName.equalsIgnoreCase(rs.getString("TABLE_NAME"))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    private static Set<String> getColumnNames(Connection con, String tableName) throws SQLException {
        Set<String> columns = new HashSet<>();
        try (Statement statement = con.createStatement();
                ResultSet rs = statement.executeQuery("select * from " + tableName + " where 1=0")) {
            ResultSetMetaData metaData = rs.getMetaData();
            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                columns.add(metaData.getColumnName(i).toLowerCase());
            }
        }
        return columns;
    }
    
    private static int executeCountQuery(String countQuerry) {
        return TransactionWrapper.get().doInJdbcConnection(connection -> {
            int count = 0;
            try {
                Statement statement = connection.createStatement();
                ResultSet rs = null;
                log.info("Start querry");
                log.info("Querry: " + countQuerry);
                rs = statement.executeQuery(countQuerry);                

                while (rs.next()) {
                    count = rs.getInt("count");
                }

                statement.close();
                rs.close();
            } catch (SQLException e) {
                log.error("Błąd podczas wykonywania zapytania", e);
            }
            return count;
        });
    }
    
    public static ArrayList<DocumentData> SearchDocClass(HashMap hmIndecies,
            String sDocClassId,
            String sUserName,
            String sDateStartFrom, String sDateStartTo,
            int limit, int offset,
            int iSortOrderType, int iSortColumnNr, long lRights,
            boolean forceExactSearch) {
        List<DocumentData> results = SearchDocClassCounted(hmIndecies, 
                sDocClassId, sUserName, sDateStartFrom, sDateStartTo, limit, offset, iSortOrderType, iSortColumnNr, lRights, forceExactSearch).getData();
        return new ArrayList<>(results);
    }  
    
    public static ArrayList<DocumentData> SearchDocClass(HashMap hmIndecies,
            String sDocClassId,
            String sUserName,
            String sDateStartFrom, String sDateStartTo,
            int limit, int offset,
            int iSortOrderType, int iSortColumnNr, long lRights) {
        return SearchDocClass(hmIndecies, sDocClassId,
                sUserName, sDateStartFrom, sDateStartTo,
                limit, offset, iSortOrderType, iSortColumnNr, lRights, 
                false);
    }
    
    public ArrayList SearchLink(
            VariableListForm[] variableListForm,
            String sUserName,
            String sDateStartFrom, String sDateStartTo,
            int limit, int offset,
            int iSortOrderType, int iSortColumnNr,
            ArrayList<String> alSearchedDocClasses,
            boolean showDate) {
        
        List<DocumentData> results = searchLinkCounted(
                variableListForm,
                sUserName,
                sDateStartFrom, sDateStartTo,
                limit, offset,
                iSortOrderType, iSortColumnNr,
                alSearchedDocClasses,
                showDate, 
                true).getData();
        
        
        return new ArrayList<>(results);
    }    
}
