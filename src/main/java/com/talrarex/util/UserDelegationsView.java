package com.talrarex.util;

import com.valdador.pwfl.administration.substitution.Substitution;

import java.util.Date;

import lombok.Getter;

/**
 * A substitution as the substitution list shows it: user names, full names and role name.
 */
@Getter
public class UserDelegationsView {

    private Long id;
    private String userName;
    private String userFullName;
    private String delegatedUserName;
    private String delegatedUserFullName;
    private String processDefId;
    private String roleName;
    private Date startDate;
    private Date finishDate;

    /**
     * The substituted user and the substitute must not be null; the role may be.
     */
    public static UserDelegationsView convertToDelegation(Substitution substitution) {
        UserDelegationsView view = new UserDelegationsView();
        view.id = substitution.getId();
        // userName is the substituted user, delegatedUserName the substitute.
        view.userName = substitution.getSubstituted().getUserName();
        view.userFullName = substitution.getSubstituted().getFullName();
        view.delegatedUserName = substitution.getSubstitute().getUserName();
        view.delegatedUserFullName = substitution.getSubstitute().getFullName();
        view.processDefId = substitution.getProcessDefId();
        // Without a role, roleName is null.
        view.roleName = substitution.getRole() == null ? null : substitution.getRole().getRoleName();
        view.startDate = substitution.getStartDate();
        view.finishDate = substitution.getFinishDate();
        return view;
    }
}
