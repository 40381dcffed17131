/*
 * Creates and drops database sequences by running the statements the Hibernate dialect gives as
 * native SQL in the current session, within the transaction the class-level annotation opens.
 * Deleting first asks the database, with its product-specific exists query, whether the sequence
 * is there, so a missing one is left alone.
 */
package com.valdador.pwfl.database.sequence;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.hibernate.query.SimpleQuery;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * {@link SequenceService} running the Hibernate dialect's sequence statements.
 */
@Service
@Transactional
public class SequenceServiceImpl implements SequenceService {

    @Autowired
    private SessionFactory sessionFactory;

    @Override
    public void createSequence(String sequenceName, int initialValue, int incrementSize) {
        execute(dialect().getCreateSequenceStrings(sequenceName, initialValue, incrementSize));
    }

    @Override
    public void deleteSequence(String sequenceName) {
        SimpleQuery exists = new SimpleQuery(NativeDatabase.getImplementation().getSequenceExistsQuery(sequenceName));
        // A null unique result means the exists query found no such sequence.
        if (exists.uniqueResult(sessionFactory.getCurrentSession()) != null) {
            execute(dialect().getDropSequenceStrings(sequenceName));
        }
    }

    private Dialect dialect() {
        // Taken from the session factory, so the statements fit the configured database.
        return ((SessionFactoryImplementor) sessionFactory).getDialect();
    }

    private void execute(String[] statements) {
        Session session = sessionFactory.getCurrentSession();
        // The dialect may give several statements; each runs in order in the same session.
        for (String statement : statements) {
            session.createSQLQuery(statement).executeUpdate();
        }
    }
}
