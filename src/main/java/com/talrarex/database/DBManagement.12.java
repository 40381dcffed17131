package com.talrarex.database;
import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.database.hibernate.query.SimpleQuery;
import com.talrarex.struts.form.VariableListForm;
import com.talrarex.util.Authorization;
import com.talrarex.util.CoreTools;
import com.talrarex.util.DocumentData;
import com.talrarex.util.IndexData;
import com.talrarex.util.PlusWorkflow;
import com.talrarex.util.Tools;
import com.valdador.pwfl.archive.LinkConnection;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.database.sequence.SequenceService;
import com.valdador.pwfl.database.sequence.SequenceUtils;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SpringContext;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.hibernate.HibernateException;
import org.hibernate.NonUniqueResultException;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;

public class DBManagement
{
    @Deprecated
    public static String CONST_DATEFORMAT = "yyyy-MM-dd HH:mm:ss";
    @Deprecated
    public static String CONST_ONLYDATEFORMAT = "yyyy-MM-dd";
    public static Logger log = Logger.getLogger(DBManagement.class);
    private static final List<String> COMPARISON_OPERATORS = Arrays.asList("=", "<>", "!=", "<", ">", "<=", ">=");

    private static String comparisonOperator(String operator)
    {
        String trimmed = operator.trim();
        if (!COMPARISON_OPERATORS.contains(trimmed)) {
            throw new IllegalArgumentException("Unsupported operator: " + operator);
        }
        return trimmed;
    }

    private static String quoteLiteral(String value)
    {
        return "'" + value.replace("'", "''") + "'";
    }

    public int getSizeSearchLink(VariableListForm[] variableListForm, String sUserName, String sDateStartFrom, String sDateStartTo, ArrayList<String> alSearchedDocClasses)
    {
        int iCount = 0;
        HashMap hmDocClassMap = new HashMap();
        String linkId = "";

        if (variableListForm.length > 0) {
            if (variableListForm[0].VarName.compareToIgnoreCase("linkId") == 0) {
                linkId = variableListForm[0].VarValue;
                String linkIndexId = "";

                for (int i = 1; (i < variableListForm.length) && (variableListForm[i].VarID != null); i++) {
                    linkIndexId = variableListForm[i].VarID;

                    List<LinkConnection> linkConnections = ((LinkService)SpringContext.getBean(LinkService.class)).getLinkConnectionsForLinkIndex(Long.valueOf(linkIndexId), new String[]{"documentClass", "documentClassIndex"});

                    for (LinkConnection linkConnection : linkConnections) {
                        if ((alSearchedDocClasses != null) && (!alSearchedDocClasses.contains(linkConnection.getDocumentClass().getId().toString())))
                        {
                            continue;
                        }

                        if (hmDocClassMap.containsKey(linkConnection.getDocumentClass().getId())) {
                            Vector vDocClassIndecies = (Vector)hmDocClassMap.get(linkConnection.getDocumentClass().getId());
                            vDocClassIndecies.add(linkConnection.getDocumentClassIndex().getId());
                        } else {
                            Vector vDocClassIndecies = new Vector();
                            vDocClassIndecies.add(linkConnection.getDocumentClassIndex().getId());
                            hmDocClassMap.put(linkConnection.getDocumentClass().getId(), vDocClassIndecies);
                        }
                    }

                }

                String sColumnNamePrefix = "idx000";
                String sIndecesTablePrefix = "pm_idx000";

                SimpleDateFormat sdf = new SimpleDateFormat(CONST_DATEFORMAT);
                SimpleDateFormat sdfsmall = new SimpleDateFormat(CONST_ONLYDATEFORMAT);

                String sQuerry = "SELECT count(*) AS count FROM (";
                String indexId;

                Object[] aObj = hmDocClassMap.keySet().toArray();
                for (int y = 0; y < aObj.length; y++) {
                    if (y != 0) {
                        sQuerry = sQuerry + " UNION ";
                    }
                    Long LDocClassName = (Long)aObj[y];

                    String sIndecesTable = sIndecesTablePrefix + LDocClassName.toString();

                    sQuerry = sQuerry + "select " + sIndecesTable + ".id , fileid from " + sIndecesTable + ", pm_files where pm_files.id = fileid ";

                    Vector vDocClassIndecies = (Vector)hmDocClassMap.get(LDocClassName);

                    if (sDateStartFrom.compareTo("") != 0) {
                        sDateStartFrom = Tools.FormatDateString(sDateStartFrom);
                        long time = Date.parse(sDateStartFrom);

                        String data = sdf.format(new Date(time));
                        sQuerry = sQuerry + "and pm_files.file_date >= '" + data + "'";
                    }
                    if (sDateStartTo.compareTo("") != 0) {
                        sDateStartTo = Tools.FormatDateString(sDateStartTo);
                        long time = Date.parse(sDateStartTo);
                        String data = sdf.format(new Date(time));
                        sQuerry = sQuerry + "and pm_files.file_date <= '" + data + "'";
                    }

                    for (int i = 1; i < variableListForm.length; i++) {
                        String sName = variableListForm[i].getVarName();
                        String sValue = variableListForm[i].getVarValue();
                        String sType = variableListForm[i].getVarType();
                        if ((sName == null) || (sType == null)) {
                            break;
                        }
                        if (vDocClassIndecies.size() < i) {
                            break;
                        }

                        indexId = ((Long)(Long)vDocClassIndecies.get(i - 1)).toString();

                        if ((sValue == null) || (sValue.compareTo("") == 0)) {
                            continue;
                        }

                        if ((sType.compareToIgnoreCase("string") == 0) || (sType.compareToIgnoreCase("list") == 0)) {
                            sQuerry = Tools.CreatWhereStatement(sQuerry, sColumnNamePrefix + indexId, sValue, true);
                        }
                        if ((sType.compareToIgnoreCase("integer") != 0) && (sType.compareToIgnoreCase("float") != 0) && (sType.compareToIgnoreCase("date") != 0)) {
                            continue;
                        }
                        if (sType.compareToIgnoreCase("float") == 0) {
                            sValue = sValue.replace(",", ".");
                        }

                        String sOperator = variableListForm[i].VarOperator;
                        if (Tools.isNullOrEmpty(sOperator)) {
                            sOperator = "=";
                        }
                        sQuerry = sQuerry + " and " + sColumnNamePrefix + indexId + " " + comparisonOperator(sOperator) + " " + quoteLiteral(sValue) + " ";
                    }

                    sQuerry = Authorization.GetDocClassConditionProtection(sQuerry, sUserName, LDocClassName.toString());
                }
                sQuerry = sQuerry + " ) sel1 ";

                Connection con = ConnectToDB();
                Statement st = null;
                try {
                    if (!con.isClosed()) {
                        Long LDocClassName = (Long)aObj[0];
                        Vector vDocClassIndecies = (Vector)hmDocClassMap.get(LDocClassName);
                        st = con.createStatement();
                        ResultSet rs = null;
                        log.info("Querry: " + sQuerry);
                        rs = ExecuteQuery(sQuerry, st);
                        while (rs.next()) {
                            iCount += rs.getInt("count");
                        }
                        log.info("Count:" + iCount);
                        log.info("End Querry");
                    }
                } catch (Exception e) {
                    log.info("Exception: " + e.getMessage());
                } finally {
                    if (st != null) {
                        try {
                            st.close();
                        } catch (SQLException sqle) {
                            log.error(sqle.getMessage(), sqle);
                        }
                    }
                    DBManagement.CloseConnection(con);
                }

            }

        }

        return iCount;
    }

    public static long SaveIndeciesToDB(HashMap hmIndecies, DocClassTable docClassTable, long fileId)
    {
        SharkTransaction sharkTransaction = null;
        try {
            sharkTransaction = Shark.getInstance().createTransaction();

            long result = SaveIndeciesToDB(sharkTransaction, hmIndecies, docClassTable, fileId);
            sharkTransaction.commit();
            return result;
        } catch (Throwable throwable) {
            log.error(throwable.getMessage(), throwable);
            try {
                Shark.getInstance().emptyCaches(sharkTransaction); } catch (Exception e1) {
                log.error(e1.getMessage(), e1);
            }
            try
            {
                sharkTransaction.rollback();
            } catch (Exception e2) {
                log.error(e2.getMessage(), e2);
            }
            return 0L;
        } finally {
            try {
                Shark.getInstance().unlockProcesses(sharkTransaction); } catch (Exception e1) {
                log.error(e1.getMessage(), e1);
            }
            try
            {
                sharkTransaction.release();
            } catch (Exception e2) {
                log.error(e2.getMessage(), e2);
            }
        }
    }

    public static long SaveIndeciesToDB(SharkTransaction sharkTransaction, HashMap<String, Object> hmIndecies, DocClassTable docClassTable, long fileId)
        throws Exception
    {
        return CoreTools.SaveIndeciesToDB(sharkTransaction, hmIndecies, docClassTable, fileId);
    }

    @Deprecated
    public static long getNextSequenceValue(String sequenceName)
    {
        return SequenceUtils.getNextSequenceValue(sequenceName);
    }

    public static long getCurrentSequenceValue(String sequenceName)
    {
        Session session = null;
        Transaction transaction = null;
        try {
            session = HibernateUtil.getSession();
            transaction = session.beginTransaction();

            SimpleQuery simpleQuery = new SimpleQuery(NativeDatabase.getImplementation().getSequenceExistsQuery(sequenceName));

            Object sequenceExists = simpleQuery.uniqueResult(session);

            if (sequenceExists == null) {
                SequenceService ss = ServiceFactory.getSequenceService();
                ss.createSequence(sequenceName, 1, 1);

                transaction.commit();

                return 1L;
            }

            Object[][] scalars = { { "currval", StandardBasicTypes.LONG } };
            simpleQuery = new SimpleQuery(NativeDatabase.getImplementation().getCurrentSequenceValueQuery(sequenceName), scalars);

            Long currVal = (Long)simpleQuery.uniqueResult(session);

            if (currVal == null) {
                currVal = new Long(0L);
            }
            transaction.commit();

            return currVal.longValue();
        } catch (HibernateException he) {
            log.error(he.getMessage(), he);
            try {
                transaction.rollback();
            } catch (HibernateException he1) {
                log.error(he1.getMessage(), he1);
            }
        }
        return -1L;
    }

    public static void resetSequenceValue(String sequenceName)
    {
        SimpleQuery simpleQuery = new SimpleQuery(NativeDatabase.getImplementation().getResetSequenceValueQuery(sequenceName));

        if (!NativeDatabase.getImplementation().isResetSequenceValueQueryAnUpdate())
            simpleQuery.list(-1, -1);
        else
            simpleQuery.executeUpdate();
    }

    public static void markAsExpiredDocument(DocumentData dd)
    {
        StringBuilder query = new StringBuilder();
        long classId = dd.getLDocClassId();
        long docId = dd.getLDocumentId();
        query.append("update pm_idx000").append(classId).append(" set expired=1 where id=").append(docId);

        log.info("Zmieniam status dokumentu o id: " + docId + " na 'przedawniony'");
        Connection connection = null;

        PreparedStatement statement = null;
        try {
            connection = DBManagement.ConnectToDB();

            statement = connection.prepareStatement(query.toString());
            statement.executeUpdate();
        } catch (SQLException e) {
            log.error(e.getLocalizedMessage(), e);
        } catch (Exception e) {
            log.error(e.getLocalizedMessage(), e);
        } finally {
            CloseConnection(connection);
        }
    }

    @Deprecated
    public static boolean UpdateIndeciesToDB(HashMap<String, Object> hmIndecies, String sDocClassId, String sDocumentId)
    {
        return CoreTools.UpdateIndeciesToDB(hmIndecies, sDocClassId, sDocumentId);
    }

    public DocumentData GetDocument(String sDocClassId, String sDocumentId)
    {
        return GetDocument(sDocClassId, sDocumentId, null);
    }

    public DocumentData GetDocument(String sDocClassId, String sDocumentId, String conditionQuery)
    {
        log.info("GetDocument (" + sDocClassId + "," + sDocumentId + ")");
        DocumentData documentData = null;

        String sColumnNamePrefix = "idx000";
        String sIndecesTable = "pm_idx000" + sDocClassId;

        SimpleDateFormat sdf = new SimpleDateFormat(CONST_DATEFORMAT);
        SimpleDateFormat sdfsmall = new SimpleDateFormat(CONST_ONLYDATEFORMAT);

        DecimalFormatSymbols decimalFormatSymbols = DecimalFormatSymbols.getInstance();
        decimalFormatSymbols.setDecimalSeparator(PlusWorkflow.decimalSeparator);
        DecimalFormat decimalFormat = new DecimalFormat("0.###################", decimalFormatSymbols);

        ArrayList alIndecies = GetAllIndecies(sDocClassId);

        String sQuerry = "select " + sIndecesTable + ".id as idxid, pm_files.*, " + sIndecesTable + ".*" + " from " + sIndecesTable + ", pm_files where pm_files.id = fileid and " + sIndecesTable + ".id = '" + sDocumentId + "'";

        if (StringUtils.isNotBlank(conditionQuery)) {
            sQuerry = sQuerry + conditionQuery;
        }

        Map<String, Type> scalars = new HashMap();
        scalars.put("idxid", StandardBasicTypes.LONG);
        scalars.put("fileid", StandardBasicTypes.LONG);
        scalars.put("expiretion_date", StandardBasicTypes.TIMESTAMP);
        scalars.put("expired", StandardBasicTypes.INTEGER);
        scalars.put("file_date", StandardBasicTypes.TIMESTAMP);

        for (int i = 0; i < alIndecies.size(); i++) {
            IndexTable indexTable = (IndexTable)alIndecies.get(i);
            String sName = indexTable.getId().toString();
            String sType = indexTable.getIndexType();
            if ((sName == null) || (sType == null)) {
                break;
            }

            if (sType.compareToIgnoreCase("float") == 0) {
                scalars.put(sColumnNamePrefix + sName, StandardBasicTypes.DOUBLE);
            } else if (sType.compareToIgnoreCase("integer") == 0) {
                scalars.put(sColumnNamePrefix + sName, StandardBasicTypes.LONG);
            } else if ((sType.compareToIgnoreCase("date") == 0) || (sType.compareToIgnoreCase("dateTime") == 0))
                scalars.put(sColumnNamePrefix + sName, StandardBasicTypes.TIMESTAMP);
            else if (sType.compareToIgnoreCase("boolean") == 0)
                scalars.put(sColumnNamePrefix + sName, StandardBasicTypes.BOOLEAN);
            else {
                scalars.put(sColumnNamePrefix + sName, StandardBasicTypes.STRING);
            }
        }

        SimpleQuery simpleQuery = new SimpleQuery(sQuerry, scalars);
        List resultList = simpleQuery.list(-1, -1);
        if (resultList.size() > 1) {
            throw new NonUniqueResultException(resultList.size());
        }
        if (resultList.isEmpty()) {
            return null;
        }
        Map resultRow = (Map)resultList.get(0);

        long id = ((Long)resultRow.get("idxid")).longValue();
        long fileId = ((Long)resultRow.get("fileid")).longValue();
        int expired = ((Integer)resultRow.get("expired")).intValue();
        Date expiretionDate = (Date)resultRow.get("expiretion_date");
        String sExpiretionDate = expiretionDate != null ? sdf.format(expiretionDate) : "";
        Date date = (Date)resultRow.get("file_date");
        String sDocumentDate = date != null ? sdf.format(date) : "";
        documentData = new DocumentData(id, fileId, sExpiretionDate, sDocumentDate, expired);
        documentData.setLDocClassId(Long.valueOf(sDocClassId).longValue());

        for (int i = 0; i < alIndecies.size(); i++) {
            IndexTable indexTable = (IndexTable)alIndecies.get(i);
            String sName = indexTable.getId().toString();
            String sType = indexTable.getIndexType();
            String sValue = "";
            if ((sName == null) || (sType == null)) {
                break;
            }

            Object value = resultRow.get(sColumnNamePrefix + sName);

            if (sType.compareToIgnoreCase("float") == 0) {
                sValue = value != null ? decimalFormat.format(value) : "";
            } else if (sType.compareToIgnoreCase("integer") == 0) {
                sValue = value != null ? ((Long)value).toString() : "";
            } else if (sType.compareToIgnoreCase("date") == 0)
                sValue = value != null ? sdfsmall.format((Date)value) : "";
            else if (sType.compareToIgnoreCase("dateTime") == 0)
                sValue = value != null ? sdf.format((Date)value) : "";
            else if (sType.compareToIgnoreCase("boolean") == 0)
                sValue = value != null ? ((Boolean)value).toString() : "";
            else {
                sValue = value != null ? (String)value : "";
            }

            IndexData indexData = new IndexData(new Long(sName), sValue);

            indexData.setName(indexTable.getIndexName());

            documentData.getAlIndecies().add(indexData);
        }

        return documentData;
    }

    public static List<DocumentData> getNotExpiredDocuments(DocClassTable docClassTable)
    {
        long docClassId = docClassTable.getId();
        DocumentData documentData = null;

        String sColumnNamePrefix = "idx000";
        String sIndecesTable = "pm_idx000" + docClassTable.getId();

        SimpleDateFormat sdf = new SimpleDateFormat(CONST_DATEFORMAT);
        SimpleDateFormat sdfsmall = new SimpleDateFormat(CONST_ONLYDATEFORMAT);

        ArrayList alIndecies = GetAllIndecies(String.valueOf(docClassId));

        String sQuerry = "select " + sIndecesTable + ".id as idxid, " + sIndecesTable + ".*" + " from " + sIndecesTable + " where expired = 0";

        Map<String, Type> scalars = new HashMap();
        scalars.put("idxid", StandardBasicTypes.LONG);
        scalars.put("fileid", StandardBasicTypes.LONG);
        scalars.put("expiretion_date", StandardBasicTypes.TIMESTAMP);
        scalars.put("expired", StandardBasicTypes.INTEGER);

        for (int i = 0; i < alIndecies.size(); i++) {
            IndexTable indexTable = (IndexTable)alIndecies.get(i);
            String sName = indexTable.getId().toString();
            String sType = indexTable.getIndexType();
            if ((sName == null) || (sType == null)) {
                break;
            }

            if (sType.compareToIgnoreCase("float") == 0) {
                scalars.put(sColumnNamePrefix + sName, StandardBasicTypes.DOUBLE);
            } else if (sType.compareToIgnoreCase("integer") == 0) {
                scalars.put(sColumnNamePrefix + sName, StandardBasicTypes.LONG);
            } else if ((sType.compareToIgnoreCase("date") == 0) || (sType.compareToIgnoreCase("dateTime") == 0))
                scalars.put(sColumnNamePrefix + sName, StandardBasicTypes.TIMESTAMP);
            else if (sType.compareToIgnoreCase("boolean") == 0)
                scalars.put(sColumnNamePrefix + sName, StandardBasicTypes.BOOLEAN);
            else {
                scalars.put(sColumnNamePrefix + sName, StandardBasicTypes.STRING);
            }
        }

        SimpleQuery simpleQuery = new SimpleQuery(sQuerry, scalars);
        List<Map<String, Object>> resultList = simpleQuery.list(-1, -1);
        List ddList = new ArrayList();
        for (Map resultRow : resultList)
        {
            long id = ((Long)resultRow.get("idxid")).longValue();
            long fileId = ((Long)resultRow.get("fileid")).longValue();
            Date expiretionDate = (Date)resultRow.get("expiretion_date");
            int expired = ((Integer)resultRow.get("expired")).intValue();

            String sExpiretionDate = expiretionDate != null ? sdf.format(expiretionDate) : "";
            documentData = new DocumentData(id, fileId, sExpiretionDate, "", expired);
            documentData.setLDocClassId(docClassId);

            for (int i = 0; i < alIndecies.size(); i++) {
                IndexTable indexTable = (IndexTable)alIndecies.get(i);
                String sName = indexTable.getId().toString();
                String sType = indexTable.getIndexType();
                String sValue = "";
                if ((sName == null) || (sType == null)) {
                    break;
                }

                Object value = resultRow.get(sColumnNamePrefix + sName);
                if (sType.compareToIgnoreCase("float") == 0) {
                    sValue = value != null ? ((Double)value).toString() : "";
                } else if (sType.compareToIgnoreCase("integer") == 0) {
                    sValue = value != null ? ((Long)value).toString() : "";
                } else if (sType.compareToIgnoreCase("date") == 0)
                    sValue = value != null ? sdfsmall.format((Date)value) : "";
                else if (sType.compareToIgnoreCase("dateTime") == 0)
                    sValue = value != null ? sdf.format((Date)value) : "";
                else if (sType.compareToIgnoreCase("boolean") == 0)
                    sValue = value != null ? ((Boolean)value).toString() : "";
                else {
                    sValue = value != null ? (String)value : "";
                }

                IndexData indexData = new IndexData(new Long(sName), sValue);

                indexData.setName(indexTable.getIndexName());

                documentData.getAlIndecies().add(indexData);
            }
            ddList.add(documentData);
        }

        return ddList;
    }
}
