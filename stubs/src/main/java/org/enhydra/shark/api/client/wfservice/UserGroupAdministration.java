// Stand-in for the workflow engine's (Enhydra Shark) user and group administration: only the members the project calls.
package org.enhydra.shark.api.client.wfservice;

import org.enhydra.shark.EngineTables;
import org.enhydra.shark.api.UserTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;

/**
 * The engine's users (usertable) and groups (grouptable, usergrouptable). Groups hold users only, so
 * a group's users and its immediate users are the same. The calls without a transaction run in one
 * of their own.
 */
public class UserGroupAdministration {

    public String[] getAllUsers() throws BaseException {
        return EngineTables.inOwnTransaction(t -> EngineTables.strings(t, "select userid from usertable order by userid"));
    }

    public String[] getAllUsers(String groupName) throws BaseException {
        return getAllImmediateUsers(groupName);
    }

    public String[] getAllImmediateUsers(String groupName) throws BaseException {
        return EngineTables.inOwnTransaction(t -> {
            if (EngineTables.value(t, "select 1 from grouptable where groupid = ?", groupName) == null) {
                throw new BaseException("There is no group " + groupName);
            }
            return EngineTables.usersOfGroup(t, groupName);
        });
    }

    public boolean doesUserBelongToGroup(String groupName, String username) throws BaseException {
        return EngineTables.inOwnTransaction(t -> EngineTables.value(t, "select 1 from usertable u"
                + " join usergrouptable ug on ug.userid = u.oid join grouptable g on g.oid = ug.groupid"
                + " where g.groupid = ? and u.userid = ?", groupName, username) != null);
    }

    public boolean doesUserExist(String username) throws BaseException {
        return EngineTables.inOwnTransaction(t -> EngineTables.value(t, "select 1 from usertable where userid = ?",
                username) != null);
    }

    public boolean doesGroupExist(String groupName) throws BaseException {
        return EngineTables.inOwnTransaction(t -> EngineTables.value(t, "select 1 from grouptable where groupid = ?",
                groupName) != null);
    }

    public String getUserEMailAddress(String username) throws BaseException {
        return EngineTables.inOwnTransaction(t -> (String) user(t, username)[2]);
    }

    /** First and last name, separated by a space. */
    public String getUserRealName(String username) throws BaseException {
        return EngineTables.inOwnTransaction(t -> {
            Object[] user = user(t, username);
            return ((user[0] == null ? "" : user[0]) + " " + (user[1] == null ? "" : user[1])).trim();
        });
    }

    public String getUserFirstName(String username) throws BaseException {
        return EngineTables.inOwnTransaction(t -> (String) user(t, username)[0]);
    }

    public String getUserLastName(String username) throws BaseException {
        return EngineTables.inOwnTransaction(t -> (String) user(t, username)[1]);
    }

    public String getUserFirstName(UserTransaction t, String username) throws BaseException {
        return (String) user(t, username)[0];
    }

    public String getUserLastName(UserTransaction t, String username) throws BaseException {
        return (String) user(t, username)[1];
    }

    /** First name, last name and e-mail address of the user. */
    private static Object[] user(Object t, String username) throws BaseException {
        Object[] user = EngineTables.row(t, "select firstname, lastname, email from usertable where userid = ?", username);
        if (user == null) {
            throw new BaseException("There is no user " + username);
        }
        return user;
    }
}
