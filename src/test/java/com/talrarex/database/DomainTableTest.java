/*
 * Saves a DomainTable through Hibernate and checks the password: decrypted through
 * getDecryptedPassword, but stored in another form in pm_domain.domainuserpassword. The key comes
 * from a system property that is set to a fresh random value for the test and put back to its
 * earlier value, or cleared, afterwards.
 */
package com.talrarex.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.talrarex.security.DesEncrypter;
import com.valdador.pwfl.test.TestContext;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.security.SecureRandom;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.UUID;

import org.hibernate.Session;
import org.junit.jupiter.api.Test;

class DomainTableTest {

    @Test
    void storesPasswordEncryptedAndReadsItDecrypted() throws Exception {
        TestContext.start();
        // 32 random bytes, encoded in Base64, become the key. setProperty returns the earlier
        // value so it can be restored.
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        String previousKey = System.setProperty(DesEncrypter.KEY_PROPERTY, Base64.getEncoder().encodeToString(key));
        TransactionWrapper tx = TransactionWrapper.get();
        Long id = null;
        try {
            DomainTable domain = new DomainTable("dom-" + UUID.randomUUID(), "ldap.example.test", 389L,
                    "cn=reader", "S3cret-hasło", "dc=example,dc=test", null, null);
            id = tx.doInHibernateTransaction((Session session) -> (Long) session.save(domain));
            // A copy of id that the lambdas can capture, since id itself is reassigned.
            Long savedId = id;

            DomainTable loaded = tx.doInHibernateTransaction((Session session) -> (DomainTable) session.get(DomainTable.class, savedId));
            assertEquals("S3cret-hasło", loaded.getDecryptedPassword());
            assertEquals("cn=reader", loaded.getDomainUser());
            // Reads the raw column through JDBC so the comparison sees the stored value, not the
            // mapped one.
            String stored = tx.doInJdbcConnection(connection -> {
                try (PreparedStatement ps = connection.prepareStatement("select domainuserpassword from pm_domain where id = ?")) {
                    ps.setLong(1, savedId);
                    try (ResultSet rs = ps.executeQuery()) {
                        rs.next();
                        return rs.getString(1);
                    }
                }
            });
            // The stored value differs from the plain password and equals what
            // getDomainUserPassword returns.
            assertNotEquals("S3cret-hasło", stored);
            assertEquals(loaded.getDomainUserPassword(), stored);
        } finally {
            if (id != null) {
                Long savedId = id;
                tx.doInHibernateTransaction((Session session) -> session.delete(session.get(DomainTable.class, savedId)));
            }
            // An unset property is cleared again rather than left holding the test key.
            if (previousKey == null) {
                System.clearProperty(DesEncrypter.KEY_PROPERTY);
            } else {
                System.setProperty(DesEncrypter.KEY_PROPERTY, previousKey);
            }
        }
    }
}
