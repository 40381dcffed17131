// Stand-in for the workflow engine (Enhydra Shark): the stand-in's own access to the engine's tables, shared by its classes.
package org.enhydra.shark;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

/**
 * JDBC access to the engine's tables for the stand-in's classes. Statements run on the connection of
 * the given engine transaction; the API calls that take no transaction run in one of their own.
 */
public final class EngineTables {

    /** A piece of work in an engine transaction. */
    public interface Work<T> {
        T run(SharkTransaction transaction) throws BaseException;
    }

    /** The tables holding variable values: process variables, and the context of each activity. */
    public enum Variables {
        PROCESS("processdata", "processid"), ACTIVITY("activitydata", "activityid");

        private final String table;
        private final String ownerColumn;

        Variables(String table, String ownerColumn) {
            this.table = table;
            this.ownerColumn = ownerColumn;
        }
    }

    private EngineTables() {
    }

    /** The connection of a transaction the engine created. */
    private static Connection connection(Object transaction) throws BaseException {
        if (transaction instanceof JdbcSharkTransaction) {
            return ((JdbcSharkTransaction) transaction).getConnection();
        }
        throw new BaseException("Not a transaction of this engine: " + transaction);
    }

    /** Runs the work in a new engine transaction, committed when the work returns. */
    public static <T> T inOwnTransaction(Work<T> work) throws BaseException {
        SharkTransaction transaction;
        try {
            transaction = Shark.getInstance().createTransaction();
        } catch (TransactionException e) {
            throw new BaseException(e);
        }
        try {
            T result = work.run(transaction);
            transaction.commit();
            return result;
        } catch (TransactionException e) {
            throw new BaseException(e);
        } finally {
            try {
                transaction.release();
            } catch (TransactionException e) {
                // the connection is gone already; nothing was committed on it after this point
            }
        }
    }

    public static List<Object[]> rows(Object transaction, String sql, Object... parameters) throws BaseException {
        try (PreparedStatement statement = prepare(transaction, sql, parameters);
                ResultSet resultSet = statement.executeQuery()) {
            int columns = resultSet.getMetaData().getColumnCount();
            List<Object[]> rows = new ArrayList<Object[]>();
            while (resultSet.next()) {
                Object[] row = new Object[columns];
                for (int i = 0; i < columns; i++) {
                    row[i] = resultSet.getObject(i + 1);
                }
                rows.add(row);
            }
            return rows;
        } catch (SQLException e) {
            throw new BaseException(e);
        }
    }

    /** The first row, or null when there is none. */
    public static Object[] row(Object transaction, String sql, Object... parameters) throws BaseException {
        List<Object[]> rows = rows(transaction, sql, parameters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The first column of the first row, or null when there is no row. */
    public static Object value(Object transaction, String sql, Object... parameters) throws BaseException {
        Object[] row = row(transaction, sql, parameters);
        return row == null ? null : row[0];
    }

    /** The first column of every row, as strings. */
    public static String[] strings(Object transaction, String sql, Object... parameters) throws BaseException {
        List<Object[]> rows = rows(transaction, sql, parameters);
        String[] result = new String[rows.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = rows.get(i)[0] == null ? null : rows.get(i)[0].toString();
        }
        return result;
    }

    public static int update(Object transaction, String sql, Object... parameters) throws BaseException {
        try (PreparedStatement statement = prepare(transaction, sql, parameters)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new BaseException(e);
        }
    }

    private static PreparedStatement prepare(Object transaction, String sql, Object... parameters)
            throws BaseException, SQLException {
        PreparedStatement statement = connection(transaction).prepareStatement(sql);
        for (int i = 0; i < parameters.length; i++) {
            statement.setObject(i + 1, parameters[i]);
        }
        return statement;
    }

    /** A number read from a numeric or bigint column. */
    public static long toLong(Object value) {
        return ((Number) value).longValue();
    }

    /** The definition the process instance runs on, from the package version it was started in. */
    public static WorkflowProcess processDefinition(Object transaction, String processId) throws BaseException {
        Object[] definition = row(transaction, "select pd.packageid, pd.processdefinitionversion, pd.processdefinitionid"
                + " from processes p join processdefinitions pd on pd.oid = p.processdefinition where p.id = ?", processId);
        if (definition == null) {
            throw new BaseException("There is no process " + processId);
        }
        Package pkg = Shark.getInstance().xmlInterface().getPackageByIdAndVersion((String) definition[0],
                (String) definition[1]);
        WorkflowProcess process = pkg == null ? null : pkg.getWorkflowProcess((String) definition[2]);
        if (process == null) {
            throw new BaseException("Process " + processId + " runs on " + definition[0] + " version " + definition[1]
                    + ", process " + definition[2] + ", which is not loaded");
        }
        return process;
    }

    /** Adds the rows of processdefinitions for the processes of a package version that lacks them. */
    public static void registerDefinitions(Object transaction, Package pkg) throws BaseException {
        for (WorkflowProcess process : pkg.getWorkflowProcesses().toElements()) {
            update(transaction, "insert into processdefinitions (name, packageid, processdefinitionid, processdefinitionversion)"
                    + " values (?, ?, ?, ?) on conflict (name) do nothing",
                    pkg.getId() + "#" + pkg.getInternalVersion() + "#" + process.getId(), pkg.getId(), process.getId(),
                    pkg.getInternalVersion());
        }
    }

    /** The users of a group, by username. */
    public static String[] usersOfGroup(Object transaction, String group) throws BaseException {
        return strings(transaction, "select u.userid from usertable u join usergrouptable ug on ug.userid = u.oid"
                + " join grouptable g on g.oid = ug.groupid where g.groupid = ? order by u.userid", group);
    }

    /** Makes sure the user has a row in usertable and in resourcestable. */
    public static void ensureResource(Object transaction, String username) throws BaseException {
        update(transaction, "insert into usertable (userid) values (?) on conflict (userid) do nothing", username);
        update(transaction, "insert into resourcestable (username) values (?) on conflict (username) do nothing", username);
    }

    /** The variables of one process or activity, by variable id. */
    public static HashMap<String, Object> variables(Object transaction, Variables kind, String ownerId)
            throws BaseException {
        HashMap<String, Object> variables = new HashMap<String, Object>();
        for (Object[] row : rows(transaction, "select variabledefinitionid, variabletype, variablevalue from " + kind.table
                + " where " + kind.ownerColumn + " = ?", ownerId)) {
            variables.put((String) row[0], decode((String) row[1], (String) row[2]));
        }
        return variables;
    }

    /** Writes one variable of one process or activity, adding it when it is missing. */
    public static void putVariable(Object transaction, Variables kind, String ownerId, String variableId, Object value)
            throws BaseException {
        String[] encoded = encode(value);
        update(transaction, "insert into " + kind.table + " (" + kind.ownerColumn + ", variabledefinitionid, variabletype,"
                + " variablevalue) values (?, ?, ?, ?) on conflict (" + kind.ownerColumn + ", variabledefinitionid)"
                + " do update set variabletype = excluded.variabletype, variablevalue = excluded.variablevalue",
                ownerId, variableId, encoded[0], encoded[1]);
    }

    /** Copies every variable of a process into the context of one of its activities. */
    public static void copyProcessVariables(Object transaction, String processId, String activityId) throws BaseException {
        update(transaction, "insert into activitydata (activityid, variabledefinitionid, variabletype, variablevalue)"
                + " select ?, variabledefinitionid, variabletype, variablevalue from processdata where processid = ?",
                activityId, processId);
    }

    private static String[] encode(Object value) throws BaseException {
        if (value == null) {
            return new String[] {"NULL", null};
        }
        if (value instanceof String) {
            return new String[] {"STRING", (String) value};
        }
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return new String[] {"LONG", value.toString()};
        }
        if (value instanceof Double || value instanceof Float) {
            return new String[] {"DOUBLE", value.toString()};
        }
        if (value instanceof Boolean) {
            return new String[] {"BOOLEAN", value.toString()};
        }
        if (value.getClass() == Date.class) {
            return new String[] {"DATE", Long.toString(((Date) value).getTime())};
        }
        if (value instanceof Serializable) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(value);
            } catch (IOException e) {
                throw new BaseException(e);
            }
            return new String[] {"SERIALIZED", Base64.getEncoder().encodeToString(bytes.toByteArray())};
        }
        throw new BaseException("A variable cannot hold a " + value.getClass().getName());
    }

    private static Object decode(String type, String text) throws BaseException {
        switch (type) {
            case "NULL":
                return null;
            case "STRING":
                return text;
            case "LONG":
                return Long.valueOf(text);
            case "DOUBLE":
                return Double.valueOf(text);
            case "BOOLEAN":
                return Boolean.valueOf(text);
            case "DATE":
                return new Date(Long.parseLong(text));
            case "SERIALIZED":
                try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
                    return in.readObject();
                } catch (IOException | ClassNotFoundException e) {
                    throw new BaseException(e);
                }
            default:
                throw new BaseException("Unknown variable type " + type);
        }
    }
}
