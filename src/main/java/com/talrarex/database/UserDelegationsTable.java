package com.talrarex.database;

import com.valdador.pwfl.administration.substitution.Substitution;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * A substitution in the older form: user names instead of users, a role id, and the period in
 * milliseconds since the epoch (no finish date means open-ended).
 */
@Getter
@Setter
public class UserDelegationsTable {

    private Long id;
    /** The substituted user. */
    private String userId;
    /** The substitute. */
    private String delegatedUserId;
    private String processDefId;
    private Long roleId;
    private Long lStartDate;
    private Long lFinishDate;

    /** The substitution with the users and role looked up by name and id; the id is not copied. */
    public Substitution convertToSubstitution() {
        Substitution substitution = new Substitution();
        substitution.setSubstituted(ServiceFactory.getUserService().getUser(userId));
        substitution.setSubstitute(ServiceFactory.getUserService().getUser(delegatedUserId));
        substitution.setProcessDefId(processDefId);
        substitution.setRole(roleId == null ? null : ServiceFactory.getRoleService().getRole(roleId));
        substitution.setStartDate(lStartDate == null ? null : new Date(lStartDate));
        substitution.setFinishDate(lFinishDate == null ? null : new Date(lFinishDate));
        return substitution;
    }

    public static UserDelegationsTable convertToDelegation(Substitution substitution) {
        UserDelegationsTable delegation = new UserDelegationsTable();
        delegation.setId(substitution.getId());
        delegation.setUserId(substitution.getSubstituted().getUserName());
        delegation.setDelegatedUserId(substitution.getSubstitute().getUserName());
        delegation.setProcessDefId(substitution.getProcessDefId());
        delegation.setRoleId(substitution.getRole() == null ? null : substitution.getRole().getId());
        delegation.setLStartDate(substitution.getStartDate() == null ? null : substitution.getStartDate().getTime());
        delegation.setLFinishDate(substitution.getFinishDate() == null ? null : substitution.getFinishDate().getTime());
        return delegation;
    }
}
