package com.valdador.pwfl.search.sql;

import java.util.LinkedHashMap;
import java.util.Map;

import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.transform.AliasToEntityMapResultTransformer;
import org.hibernate.type.Type;

/**
 * A native SQL query with its named parameters and the types of its result columns, run by
 * {@link SQLFinder}.
 */
public class SQLBuilder {

    private String query;
    /**
     * Linked maps keep the order of adding; a name set twice keeps its first place and its last
     * value.
     */
    private final Map<String, Object> parameters = new LinkedHashMap<>();
    private final Map<String, Type> scalars = new LinkedHashMap<>();

    public void setQuery(String query) {
        this.query = query;
    }

    public void setParameter(String name, Object value) {
        parameters.put(name, value);
    }

    /**
     * Once any scalar is added, only the added aliases are returned, each read with its given
     * type.
     */
    public void addScalar(String alias, Type type) {
        scalars.put(alias, type);
    }

    /**
     * The query in the session, its rows read as maps from column alias to value.
     */
    SQLQuery build(Session session) {
        SQLQuery sqlQuery = session.createSQLQuery(query);
        for (Map.Entry<String, Type> scalar : scalars.entrySet()) {
            sqlQuery.addScalar(scalar.getKey(), scalar.getValue());
        }
        for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
            sqlQuery.setParameter(parameter.getKey(), parameter.getValue());
        }
        // Each row becomes a map from column alias to value, which is the form SQLFinder gives its
        // callers.
        sqlQuery.setResultTransformer(AliasToEntityMapResultTransformer.INSTANCE);
        return sqlQuery;
    }
}
