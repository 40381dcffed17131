/*
 * Builds the list of main menu entries a user may see, each a MenuData holding a path, a
 * translated label, an order value and an icon. The public entry point clears the user's
 * MenuTabCache entry, then builds the list inside a Hibernate transaction, using that session's
 * JDBC connection for every right check and report query. Most entries go through getMenuData,
 * which either forces the entry or asks Authorization.checkRight and yields null when the right is
 * missing, so the returned list can hold null items. The archive and reports entries have their
 * own fallbacks: a readable or releasable document class, or any public or private report.
 */
package com.talrarex.util.menuitem;

import com.talrarex.database.DBManagement;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.database.operationPanel.OperationPanelMethods;
import com.talrarex.database.operationPanel.OperationPanelTable;
import com.talrarex.util.Authorization;
import com.talrarex.util.MenuData;
import com.talrarex.util.operationPanel.OperationPanelView;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.user.UserInfo;
import com.valdador.pwfl.administration.user.UserInfoCache;
import com.valdador.pwfl.administration.user.UserSettingsService;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.activity.OpenUserActivityState;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MenuTabFactory {

    public static Logger log = LoggerFactory.getLogger(MenuTabFactory.class);

    /**
     * Gets menu items for user depending on his right.
     */
    public static List<MenuData> getMenuItems(String username) {
        // Drops the user's cached menu tabs before a fresh list is built.
        MenuTabCache.clear(username);
        // Builds the menu inside a Hibernate transaction, using its JDBC connection.
        return (List<MenuData>) TransactionWrapper.get().doInHibernateTransaction(
                (TransactionWrapper.HibernateCallable) session -> session.doReturningWork(
                        (Connection con) -> getMenuItems(session, con, username)));
    }

    // Anonymous users only get the new process and views entries.
    private static List<MenuData> getMenuItems(Session session, Connection con, String username) {
        List<MenuData> alMenuItems = new ArrayList<>();
        // Only the exact user name admin counts as admin. The flag is passed as forceShow, so
        // admin skips every right check, but the calendar and statistics entries still depend on
        // their system properties.
        boolean isAdmin = "admin".equals(username);
        UserInfo userInfo = UserInfoCache.get().get(username);
        boolean isAnonymous = userInfo.isAnonymous();
        try {
            // The numeric arguments (30, 50, 0, 10 and so on) are order values handed to MenuData;
            // this method never sorts, so the list keeps the order in which entries are added.
            alMenuItems.add(getMenuData(username,
                    RightTreeBuilder.builder()
                            .system().workflow().processes().create()
                            .build(),
                    "/ViewProcessesToStart.do",
                    MessageHelper.getMessage("Nowy_proces"), 30, con, isAdmin,
                    "plus-symbol"
            ));
            // With OPTIONAL_VIEWS_RIGHT on, the views entry needs the system views right.
            // Otherwise the six-argument overload forces it for everyone.
            if (SystemProperties.getBoolean(DefinedSystemParameter.OPTIONAL_VIEWS_RIGHT)) {
                alMenuItems.add(getMenuData(
                        username,
                        RightTreeBuilder.builder().system().views().build(),
                        "/WorkflowViews.do",
                        MessageHelper.getMessage("Widoki"),
                        50,
                        con,
                        isAdmin,
                        "windows"));

            } else {
                alMenuItems.add(getMenuData(
                        username,
                        null,
                        "/WorkflowViews.do",
                        MessageHelper.getMessage("Widoki"), 50,
                        "windows"));
            }

            // Returning here also skips the operation panel lookup and all later right checks.
            if (isAnonymous) {
                return alMenuItems;
            }

            // The panel entry has no right check; showOperationPanel alone decides whether it
            // appears.
            if (showOperationPanel(session, username)) {
                alMenuItems.add(getMenuData(username,
                        null,
                        "/ShowOperationPanelElementsView.do",
                        MessageHelper.getMessage("Panel_uzytkownika"), 0,
                        "user"
                ));
            }

            alMenuItems.add(getMenuData(username,
                    RightTreeBuilder.builder().system().admin().build(),
                    "/Admin.do",
                    MessageHelper.getMessage("Administracja"), 10, con, isAdmin,
                    "administration"
            ));

            // Tasks is always shown, because getTasksMenuData ignores the user, the connection and
            // forceShow.
            alMenuItems.add(getTasksMenuData(username, 20, con, isAdmin));

            // The archive entry is shown for admin, or when some document class grants read or
            // release rights.
            alMenuItems.add(getArchiveMenuData(username,
                    "/ShowArchiveViews.do",
                    MessageHelper.getMessage("Dokumenty"), 40, con, isAdmin));

            // Reports are shown for admin, for holders of the general reports right, or for users
            // who have at least one report.
            alMenuItems.add(getReportsMenuData(
                    session,
                    con,
                    username,
                    60,
                    isAdmin));

            if (SystemProperties.getBoolean(DefinedSystemParameter.SHOW_CALENDAR_CART)) {
                alMenuItems.add(getMenuData(
                        username,
                        RightTreeBuilder.builder().system().workflow().calendar().build(),
                        "/ShowCalendar.do",
                        MessageHelper.getMessage("Kalendarz"), 70, con, isAdmin,
                        "calendar"));
            }

            alMenuItems.add(getMenuData(
                    username,
                    RightTreeBuilder.builder().system().workflow().processes().view().build(),
                    "/SearchForm.do",
                    MessageHelper.getMessage("Wyszukiwanie"), 80, con, isAdmin,
                    "search"));

            // Statistics needs both the SHOW_STATISTICS property and the process stats right,
            // unless the user is admin.
            if (SystemProperties.getBoolean(DefinedSystemParameter.SHOW_STATISTICS)) {
                alMenuItems.add(getMenuData(
                        username,
                        RightTreeBuilder.builder().system().workflow().processes().stats().build(),
                        "/StatsForm.do",
                        MessageHelper.getMessage("Statystyki"), 90, con, isAdmin,
                        "statistics"));
            }
        } catch (SQLException e) {
            // A SQLException from any right check stops further entries from being added; the
            // entries built so far are still returned.
            log.error(e.getMessage(), e);
        }

        return alMenuItems;
    }

    /**
     * Returns true when the user's DEFAULT_VIEW setting is exactly operationPanel, even if the
     * user has no panel. Otherwise the user's first panel must exist and have at least one view.
     */
    private static boolean showOperationPanel(Session session, String username) {
        OperationPanelTable firstUserOpPanel = OperationPanelMethods.getFirstOperationPanelForUser(session, username);

        String defaultUserView = (String) ServiceFactory.getUserSettingsService().getSettings(username)
                .get(UserSettingsService.UserSetting.DEFAULT_VIEW.getName());

        boolean panelAsDefaultView = "operationPanel".equals(defaultUserView);
        if (panelAsDefaultView) {
            return true;
        }

        if (firstUserOpPanel == null) {
            return false;
        }

        // Views are looked up by the panel id converted to a string.
        String sPanelId = firstUserOpPanel.getId().toString();
        ArrayList<OperationPanelView> operationPanelViews = OperationPanelView
                .GetAllOperationPanelView(session, null, sPanelId);

        return operationPanelViews.size() > 0;
    }


    /**
     * Overload with no connection and forceShow set to true, so the entry is always built and
     * rights is never checked.
     */
    private static MenuData getMenuData(String username,
                                        String rights,
                                        String path,
                                        String name,
                                        int order,
                                        String icon) throws SQLException {
        return getMenuData(username, rights, path, name, order, null, true, icon);
    }

    private static MenuData getMenuData(String username,
                                        String rights,
                                        String path,
                                        String name,
                                        int order,
                                        Connection connection,
                                        boolean forceShow,
                                        String icon) throws SQLException {
        if (forceShow) {
            return new MenuData(null, path, name, order, icon);
        }
        boolean hasRights = false;

        // A blank rights string leaves hasRights false, so without forceShow such an entry comes
        // back null.
        if (StringUtils.isNotBlank(rights)) {
            int iRes = Authorization.checkRight(connection, rights, username, false, false);
            // A checkRight result of 1 or 0 counts as granted; any other result hides the entry.
            hasRights = (iRes == 1 || iRes == 0);
        }

        if (hasRights) {
            return new MenuData(null, path, name, order, icon);
        }

        return null;
    }

    /**
     * Builds a link to the work list filtered to open activities, with no right check.
     */
    private static MenuData getTasksMenuData(String username, int order, Connection connection, boolean forceShow) throws SQLException {
        String path = String.format("/ShowWorkListAction.do?refreshActivities=true&activityState=%s",
                OpenUserActivityState.OPEN.getValue());
        String message = MessageHelper.getMessage("Zadania");
        return new MenuData(null, path, message, order, "document3");
    }

    private static MenuData getArchiveMenuData(String username,
                                               String path,
                                               String name,
                                               int order,
                                               Connection connection,
                                               boolean forceShow) {
        if (forceShow) {
            return new MenuData(null, path, name, order, "document2");
        }
        boolean hasRights = hasRights(connection, username);
        if (hasRights) {
            return new MenuData(null, path, name, order, "document2");
        }

        return null;
    }

    /**
     * Grants the archive entry at the first document class whose right result is exactly 0, unlike
     * getMenuData, where 1 also counts. A SQLException for one class counts as -1 and the scan
     * moves on. With no document classes the result is false.
     */
    private static boolean hasRights(Connection connection, String username) {
        List<DocumentClass> allDocClasses = ServiceFactory.getDocumentClassService().getAll();
        for (DocumentClass docClass : allDocClasses) {
            int right;
            try {
                right = getRight(docClass, connection, username);
            } catch (SQLException e) {
                right = -1;
            }
            if (right == 0) {
                return true;
            }
        }

        return false;
    }

    private static int getRight(DocumentClass docClass,
                                Connection connection,
                                String username) throws SQLException {
        String rightType = RightTreeBuilder.builder()
                .system().archive().docClasses().custom(docClass.getId())
                .build();

        // Checks the class right plus .read first, and checks .release.archive only when read is
        // not 0. For example, read returning 1 and release returning 0 gives 0, so the class
        // grants access.
        int right = Authorization.checkRight(connection, rightType + ".read", username, false, false);
        if (right != 0) {
            right = Authorization.checkRight(connection, rightType + ".release.archive", username, false, false);
        }

        return right;
    }

    private static MenuData getReportsMenuData(Session session,
                                               Connection connection,
                                               String username,
                                               int order,
                                               boolean forceShow) throws SQLException {
        String rights = RightTreeBuilder.builder().system().reports().build();
        String path = "/ShowReports.do";
        String message = MessageHelper.getMessage("Raporty");
        // The general reports right, or forceShow, wins first. Only a null result leads to the two
        // report queries below.
        MenuData reportsMenuData = getMenuData(username, rights, path, message, order, connection, forceShow, "report");
        if (reportsMenuData != null) {
            return reportsMenuData;
        }

        // The fallback entry uses the same path, label, order and icon as the right-based one.
        if (userHasReports(session, connection, username)) {
            return new MenuData(null, path, message, order, "report");
        }

        return null;
    }

    /**
     * Variant without a session or connection. It is true when the user has at least one public or
     * at least one private report.
     */
    public static boolean userHasReports(String username) {
        DBManagement dbm = new DBManagement();
        ArrayList alReports = dbm.GetAllReportsForUserWithType(username, "public");
        ArrayList alPrivReports = dbm.GetAllReportsForUserWithType(username, "private");
        return alReports.size() > 0 || alPrivReports.size() > 0;
    }

    /**
     * Same check, run on the given session and connection so that it stays inside the caller's
     * transaction.
     */
    public static boolean userHasReports(Session session, Connection connection, String username) {
        DBManagement dbm = new DBManagement();
        ArrayList alReports = dbm.GetAllReportsForUserWithType(session, connection, username, "public");
        ArrayList alPrivReports = dbm.GetAllReportsForUserWithType(session, connection, username, "private");
        return alReports.size() > 0 || alPrivReports.size() > 0;
    }

}
