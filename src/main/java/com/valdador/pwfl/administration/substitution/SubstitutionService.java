package com.valdador.pwfl.administration.substitution;

import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.exception.ServiceException;

import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Keeps substitutions and finds the substitutes who get a user's tasks.
 */
@Service
@Transactional
public class SubstitutionService {

    @Autowired
    private SessionFactory sessionFactory;
    @Autowired
    private UserService userService;
    @Autowired
    private MessageHelperBean messageHelper;

    /** Stores the new substitution and returns its id, which it also gets. */
    public Long createSubstitution(Substitution substitution) {
        // save assigns the id to the object and returns it. The row is written at flush or commit.
        return (Long) session().save(substitution);
    }

    public void updateSubstitution(Substitution substitution) {
        // update attaches a detached substitution. It throws if the session already holds another
        // instance with the same id.
        session().update(substitution);
    }

    /** Removes the substitution of the id, if there is one. */
    public void deleteSubstitution(Long id) {
        // Loaded first, so an unknown id is ignored rather than raising an error.
        Substitution substitution = getSubstitution(id);
        if (substitution != null) {
            session().delete(substitution);
        }
    }

    /** The substitution of the id, or null. */
    @Transactional(readOnly = true)
    public Substitution getSubstitution(Long id) {
        return (Substitution) session().get(Substitution.class, id);
    }

    /**
     * Makes the target user the substitute in every substitution in which the source user is;
     * throws ServiceException when the target user does not exist.
     */
    public void transferSubstitute(String sourceUserName, String targetUserName) {
        User target = userService.getUser(targetUserName);
        if (target == null) {
            // The message key takes the missing user name as its argument.
            throw new ServiceException(messageHelper.getMessage("Uzytkownik_nie_istnieje", targetUserName));
        }
        // Native SQL bypasses the session. addSynchronizedEntityClass makes Hibernate flush
        // pending Substitution changes first and treat the class as changed. Substitution objects
        // already loaded in this session keep the old substitute.
        session().createSQLQuery("update pm_substitution set substitute = :target where substitute = :source")
                .addSynchronizedEntityClass(Substitution.class)
                .setString("target", target.getUserName())
                .setString("source", sourceUserName)
                .executeUpdate();
    }

    /**
     * The substitutes of the user for a task of the process instance in the role: those of the
     * substitutions running now (started, not finished) that are for the process's definition or
     * for all, and for the role or for all.
     */
    @SuppressWarnings("unchecked")
    @Transactional(readOnly = true)
    public List<User> getSubstituteUsersForProcess(String userName, String processId, Role role) {
        // Maps the engine's process instance to its definition id. uniqueResult gives null for an
        // unknown process.
        String processDefId = (String) session()
                .createSQLQuery("select pd.processdefinitionid from processes p"
                        + " join processdefinitions pd on pd.oid = p.processdefinition where p.id = :processId")
                .setString("processId", processId)
                .uniqueResult();
        // One instant serves both bounds. A substitution starting exactly now is not yet running,
        // and one finishing exactly now has ended.
        long now = System.currentTimeMillis();
        // distinct, so a substitute named in several matching substitutions appears once. With no
        // role, only substitutions for all roles count.
        Query query = session().createQuery("select distinct s.substitute from Substitution s"
                        + " where s.substituted.userName = :userName"
                        + " and s.lStartDate < :now and (s.lFinishDate is null or s.lFinishDate > :now)"
                        + " and (s.processDefId is null or s.processDefId = :processDefId)"
                        + (role == null ? " and s.role is null" : " and (s.role is null or s.role = :role)"))
                .setString("userName", userName)
                .setLong("now", now)
                .setString("processDefId", processDefId);
        // The :role parameter exists in the query only when a role is given, so binding it
        // otherwise would fail.
        if (role != null) {
            query.setEntity("role", role);
        }
        return query.list();
    }

    private Session session() {
        return sessionFactory.getCurrentSession();
    }
}
