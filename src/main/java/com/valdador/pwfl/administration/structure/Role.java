package com.valdador.pwfl.administration.structure;

import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

/**
 * A participant (role) of a process definition of an XPDL package, which positions carry. Two roles
 * are equal when package, process definition and role id are.
 */
@Getter
@Setter
public class Role {

    private Long id;
    /** The participant id in the XPDL package. */
    private String roleId;
    private String roleName;
    private String processDefId;
    private String packageId;

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Role)) {
            return false;
        }
        Role role = (Role) other;
        // A role without a roleId equals only itself, whatever the other fields hold.
        return getRoleId() != null && getRoleId().equals(role.getRoleId())
                && Objects.equals(getProcessDefId(), role.getProcessDefId())
                && Objects.equals(getPackageId(), role.getPackageId());
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares. Changing them while the role is in a
        // HashSet, such as Position.roles, makes the entry unreachable.
        return Objects.hash(getRoleId(), getProcessDefId(), getPackageId());
    }
}
