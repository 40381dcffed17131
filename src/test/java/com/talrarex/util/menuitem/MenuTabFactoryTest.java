/*
 * Checks that MenuTabFactory.getMenuItems builds menu entries from a user's rights and operation
 * panels. The test creates a user with the admin and reports rights and one operation panel with
 * one parameter, then compares the menu paths. A second call checks a user id with no user record.
 * The finally block removes the parameters, the panel, the rights and the user.
 */
package com.talrarex.util.menuitem;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.database.authorization.RightsManager;
import com.talrarex.database.operationPanel.OperationPanelMethods;
import com.talrarex.util.MenuData;
import com.valdador.pwfl.test.TestContext;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.workflow.activity.OpenUserActivityState;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class MenuTabFactoryTest {

    @Test
    void theMenuHoldsTheEntriesTheUsersRightsAndPanelAllow() throws Exception {
        TestContext.start();
        // An eight-character random suffix keeps the user id distinct across runs.
        String user = "menu-" + UUID.randomUUID().toString().substring(0, 8);
        OperationPanelMethods.addOperationPanel("Panel", "", user);
        // The panel id is needed both to add the parameter and to delete the panel afterwards.
        Long panelId = OperationPanelMethods.getFirstOperationPanelForUser(user).getId();
        try {
            TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
                session.createSQLQuery("insert into usertable (userid) values (:user)").setString("user", user)
                        .executeUpdate();
                RightsManager.addRight(session, user, false, RightTreeBuilder.builder().system().admin().build());
                RightsManager.addRight(session, user, false, RightTreeBuilder.builder().system().reports().build());
            });
            OperationPanelMethods.addOperationPanelParameters(panelId, "Invoices", "docclass", "7", false, 1L);

            // no right to create processes, search, the calendar, statistics or any document class
            assertEquals(Arrays.asList("/WorkflowViews.do", "/ShowOperationPanelElementsView.do", "/Admin.do",
                    "/ShowWorkListAction.do?refreshActivities=true&activityState=" + OpenUserActivityState.OPEN
                            .getValue(), "/ShowReports.do"), paths(MenuTabFactory.getMenuItems(user)));
            // a user without a user record gets only the new process (when allowed) and views entries
            assertEquals(Arrays.asList("/WorkflowViews.do"), paths(MenuTabFactory.getMenuItems("nobody-" + user)));
        } finally {
            // The parameter ids are collected first and deleted one by one, before the panel they
            // belong to.
            for (Long element : OperationPanelMethods.getAllOperationPanelParametersForOperationPanel(panelId).stream()
                    .map(p -> p.getId()).collect(Collectors.toList())) {
                OperationPanelMethods.deleteOperationPanelParameters(element);
            }
            OperationPanelMethods.deleteOperationPanel(panelId);
            // The rights are removed before the user row.
            TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
                session.createSQLQuery("delete from pm_right where resource_id = :user").setString("user", user)
                        .executeUpdate();
                session.createSQLQuery("delete from usertable where userid = :user").setString("user", user)
                        .executeUpdate();
            });
        }
    }

    /**
     * Null menu entries are dropped before the paths are compared.
     */
    private static List<String> paths(List<MenuData> menu) {
        return menu.stream().filter(Objects::nonNull).map(MenuData::getPath).collect(Collectors.toList());
    }
}
