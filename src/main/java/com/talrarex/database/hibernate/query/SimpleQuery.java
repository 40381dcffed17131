package com.talrarex.database.hibernate.query;

import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.transform.AliasToEntityMapResultTransformer;
import org.hibernate.type.Type;

/**
 * A native SQL query with the types of its result columns (scalars). Rows are read as maps from
 * column alias to value; without scalars the aliases and types are those the database reports.
 */
public class SimpleQuery {

    private final String query;
    private final Map<String, Type> scalars;

    public SimpleQuery(String query) {
        this(query, Collections.<String, Type>emptyMap());
    }

    public SimpleQuery(String query, Map<String, Type> scalars) {
        this.query = query;
        // Copied into a LinkedHashMap so the scalars keep the caller's order and later changes to
        // the caller's map do not reach the query.
        this.scalars = new LinkedHashMap<>(scalars);
    }

    /**
     * @param scalars pairs {alias, Hibernate type}
     */
    public SimpleQuery(String query, Object[][] scalars) {
        this.query = query;
        this.scalars = new LinkedHashMap<>();
        // Each pair is cast as {String, Type}, and a wrong entry throws ClassCastException. An
        // alias given twice keeps the later type.
        for (Object[] scalar : scalars) {
            this.scalars.put((String) scalar[0], (Type) scalar[1]);
        }
    }

    /**
     * The rows from offset on, at most limit of them, in a transaction of their own (or the
     * current one). A negative offset or a limit below 1 leaves that bound out.
     */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> list(int offset, int limit) {
        return TransactionWrapper.get().doInHibernateTransaction(session -> {
            SQLQuery sqlQuery = create(session);
            // The keys of each row map are the column aliases.
            sqlQuery.setResultTransformer(AliasToEntityMapResultTransformer.INSTANCE);
            // An offset of 0 is set as well; only a negative offset is left out.
            if (offset >= 0) {
                sqlQuery.setFirstResult(offset);
            }
            // A limit of 0 means no limit, not zero rows.
            if (limit > 0) {
                sqlQuery.setMaxResults(limit);
            }
            return (List<Map<String, Object>>) sqlQuery.list();
        });
    }

    /**
     * The only row in the given session, or null when there is none: the value itself for one
     * column, an Object[] for several.
     */
    public Object uniqueResult(Session session) {
        // Throws when the query returns more than one row.
        return create(session).uniqueResult();
    }

    /**
     * Runs the statement in a transaction of its own (or the current one).
     *
     * @return the number of rows changed
     */
    public int executeUpdate() {
        return TransactionWrapper.get().doInHibernateTransaction(session -> {
            return create(session).executeUpdate();
        });
    }

    private SQLQuery create(Session session) {
        SQLQuery sqlQuery = session.createSQLQuery(query);
        // Once scalars are declared, only these columns are returned, in this order.
        for (Map.Entry<String, Type> scalar : scalars.entrySet()) {
            sqlQuery.addScalar(scalar.getKey(), scalar.getValue());
        }
        return sqlQuery;
    }
}
