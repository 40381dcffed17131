package com.valdador.pwfl.administration.structure;

import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads single roles, by id or by the participant of a process definition.
 */
@Service
@Transactional(readOnly = true)
public class RoleService {

    @Autowired
    private SessionFactory sessionFactory;

    /** The role of the id, or null. */
    public Role getRole(Long id) {
        return (Role) sessionFactory.getCurrentSession().get(Role.class, id);
    }

    /** The role for the participant (performer) of the process definition in the package, or null. */
    public Role getRole(String packageId, String processDefId, String roleId) {
        // Package, process definition and participant id are the fields Role.equals compares.
        // uniqueResult gives null for no match and throws when more than one row matches.
        return (Role) sessionFactory.getCurrentSession()
                .createQuery("from Role r where r.packageId = :packageId and r.processDefId = :processDefId"
                        + " and r.roleId = :roleId")
                .setString("packageId", packageId)
                .setString("processDefId", processDefId)
                .setString("roleId", roleId)
                .uniqueResult();
    }
}
