package com.valdador.pwfl.workflow.activity;

import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.administration.structure.Role;
import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.administration.user.User;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.hibernate.Query;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Where the activities of a user who cannot take them (an inactive user) go instead: to the
 * user's substitutes, as the substitutions running now name them for the activity's process
 * definition (or for all) and for the activity's role (or for all).
 */
@Service
@Transactional(readOnly = true)
public class ActivityRedirectionService {

    @Autowired
    private SessionFactory sessionFactory;
    @Autowired
    private RoleService roleService;

    /**
     * The users that get the user's activity of the activity definition in the process
     * definition, in the order their substitutions were made.
     */
    @SuppressWarnings("unchecked")
    public Set<User> getRedirections(String userName, String processDefId, String activityDefId) {
        Role role = getRole(processDefId, activityDefId);
        // One timestamp serves both bounds. The start must be strictly before now and the finish
        // strictly after, so a substitution ending exactly now no longer applies.
        long now = System.currentTimeMillis();
        Query query = sessionFactory.getCurrentSession().createQuery("select s.substitute from Substitution s"
                        + " where s.substituted.userName = :userName"
                        + " and s.lStartDate < :now and (s.lFinishDate is null or s.lFinishDate > :now)"
                        + " and (s.processDefId is null or s.processDefId = :processDefId)"
                        + (role == null ? " and s.role is null" : " and (s.role is null or s.role = :role)")
                        + " order by s.id")
                .setString("userName", userName)
                .setLong("now", now)
                .setString("processDefId", processDefId);
        if (role != null) {
            query.setEntity("role", role);
        }
        // The LinkedHashSet drops a substitute named by several substitutions and keeps the first
        // in id order.
        return new LinkedHashSet<User>((List<User>) query.list());
    }

    /**
     * The role of the activity's performer in the newest package version defining the process, or
     * null.
     */
    private Role getRole(String processDefId, String activityDefId) {
        Package pkg = XpdlPackageManager.getInstance().getPackageByProcessDefinitionId(processDefId);
        WorkflowProcess process = pkg == null ? null : pkg.getWorkflowProcess(processDefId);
        org.enhydra.shark.xpdl.elements.Activity activity = process == null ? null : process.getActivity(activityDefId);
        // If the package, process or activity is missing, the role is null, and then only
        // substitutions for all roles apply.
        return activity == null ? null : roleService.getRole(pkg.getId(), processDefId, activity.getPerformer());
    }
}
