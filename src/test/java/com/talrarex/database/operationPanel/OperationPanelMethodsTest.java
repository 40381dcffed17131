/*
 * Two tests build an operation panel for a fresh user and check the order of its elements by
 * position. The first test uses the static OperationPanelMethods directly. The second goes through
 * OperationPanelService with the user activated in UserContext, and also checks the panel's links
 * and which views the user's rights allow to be pinned. Both tests delete every element and then
 * the panel in finally, and the helper names lists element names in the order the panel returns
 * them.
 */
package com.talrarex.database.operationPanel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.database.authorization.RightsManager;
import com.talrarex.util.operationPanel.OperationPanelView;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserInfo;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.myViews.service.dao.OperationPanelParametersTableDao;
import com.valdador.pwfl.operationPanel.OperationPanelParameterTableWrapper;
import com.valdador.pwfl.operationPanel.OperationPanelService;
import com.valdador.pwfl.test.TestContext;
import com.valdador.pwfl.test.TestEngine;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.SpringContext;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class OperationPanelMethodsTest {

    @Test
    void addsReordersAndRemovesElementsOfAUsersPanel() throws Exception {
        TestContext.start();
        String user = "panel-" + UUID.randomUUID();
        // The remainder lies strictly between -10^9 and 10^9. Taking it before Math.abs keeps the
        // result non-negative; for example -123456789 becomes 123456789.
        long linkId = Math.abs(UUID.randomUUID().getMostSignificantBits() % 1000000000L);
        OperationPanelMethods.addOperationPanel("My panel", "Daily work", user);
        // addOperationPanel returns nothing used here, so the panel's id is read back through the
        // user's first panel.
        Long panelId = OperationPanelMethods.getFirstOperationPanelForUser(user).getId();
        try {
            // The elements are saved with positions 2, 1 and 3, so the listing Invoices, New
            // order, Contracts shows ordering by position, not by insertion.
            OperationPanelMethods.addOperationPanelParameters(panelId, "New order", "process", "order", true, 2L);
            OperationPanelMethods.addOperationPanelParameters(panelId, "Invoices", "docclass", "7", false, 1L);
            OperationPanelMethods.addOperationPanelParameters(panelId, "Contracts", "link", String.valueOf(linkId), false, 3L);
            assertEquals("[Invoices, New order, Contracts]", names(panelId));

            // the link moves to the top
            List<OperationPanelParametersTable> elements = OperationPanelMethods.getAllOperationPanelParametersForOperationPanel(panelId);
            // The third element is the link. Position 0 puts it before the others, which hold 1
            // and 2.
            OperationPanelParametersTable link = elements.get(2);
            link.setPosition(0L);
            OperationPanelMethods.changeOperationPanelParameters(link);
            assertEquals("[Contracts, Invoices, New order]", names(panelId));
            // The DAO is called inside a Hibernate transaction. The cast picks the overload that
            // returns the list.
            List<OperationPanelParametersTable> withLink = TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateCallable<List<OperationPanelParametersTable>>) session ->
                    SpringContext.getBean(OperationPanelParametersTableDao.class).getOperationPanelParametersWithLinkId(linkId));
            assertEquals(1, withLink.size());
            assertEquals(link.getId(), withLink.get(0).getId());

            // elements was read before the move, so its first entry is Invoices. Deleting it
            // reports one row and leaves Contracts, New order.
            assertEquals(1, OperationPanelMethods.deleteOperationPanelParameters(elements.get(0).getId()));
            assertEquals("[Contracts, New order]", names(panelId));
            // The panel's own element collection also shows the two remaining elements.
            assertEquals(2, OperationPanelMethods.getOperationPanelById(panelId).getOperation_panel_parameters().size());
        } finally {
            for (OperationPanelParametersTable element : OperationPanelMethods.getAllOperationPanelParametersForOperationPanel(panelId)) {
                OperationPanelMethods.deleteOperationPanelParameters(element.getId());
            }
            OperationPanelMethods.deleteOperationPanel(panelId);
        }
    }

    @Test
    void theServiceKeepsTheCurrentUsersPanelAndItsLinks() throws Exception {
        TestEngine.start();
        String user = "panel-" + UUID.randomUUID();
        OperationPanelService service = SpringContext.getBean(OperationPanelService.class);
        long panelId = service.createOperationPanel(user);
        // Makes the user current for the service calls below; it is deactivated in finally.
        UserContext.activate(UserInfo.anonymous(user));
        try {
            // Params are given as type|value. The name " Reports " comes back trimmed, as the
            // names assertion below shows.
            long report = service.addParameter(element(panelId, " Reports ", "report|9", 1L));
            long docClass = service.addParameter(element(panelId, "Invoices", "docclass|7", 2L));
            long tasks = service.addParameter(element(panelId, "Tasks", "task", 3L));
            assertEquals("[Reports, Invoices, Tasks]", names(panelId));
            // the task list element is named before any panel view is built
            assertEquals(MessageHelper.getMessage("Skrzynka_zadan"), service.getOperationPanelParameter(tasks).getTranslatedParams());
            OperationPanelParameterTableWrapper moved = service.getOperationPanelParameter(docClass);
            assertEquals("docclass", moved.getType());
            // "docclass|7" is split into type docclass and params 7.
            assertEquals("7", moved.getParams());
            moved.setPosition(0L);
            service.changePanelParameter(docClass, moved);
            assertEquals("[Invoices, Reports, Tasks]", names(panelId));

            // the panel's links for the document class element
            OperationPanelView view = OperationPanelView.GetAllOperationPanelView(null, String.valueOf(panelId)).get(0);
            assertEquals("<a href=ShowIndexesForArchiveSearch.do?docclassId=7>" + MessageHelper.getMessage("Wejdz")
                    + "</a>", view.getElementViewLink());
            assertEquals("ShowIndexesForArchiveSearch.do?docclassId=7", view.getHiddenElementIdLink());
            assertTrue(view.getElementLink().contains("DeleteOperationPanelParameter.do?parameterId=" + docClass));

            // what the user may pin follows the user's rights
            assertEquals("[]", pinnable(service));
            String create = RightTreeBuilder.builder().system().workflow().processes().create().build();
            TransactionWrapper.get().doInHibernateTransaction(
                    (TransactionWrapper.HibernateRunnable) session -> RightsManager.addRight(session, user, false, create));
            assertTrue(pinnable(service).startsWith("[createprocess/main"));
            service.deleteParam(report);
            assertEquals("[Invoices, Tasks]", names(panelId));

        } finally {
            UserContext.deactivate();
            // The right is removed even when the test failed before adding it. It is built the
            // same way as where it was granted.
            TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> RightsManager
                    .deleteRight(session, user, false, RightTreeBuilder.builder().system().workflow().processes().create().build()));
            for (OperationPanelParametersTable element : OperationPanelMethods.getAllOperationPanelParametersForOperationPanel(panelId)) {
                OperationPanelMethods.deleteOperationPanelParameters(element.getId());
            }
            OperationPanelMethods.deleteOperationPanel(panelId);
        }
    }

    /**
     * Builds an element that shows no count, at the given position.
     */
    private static OperationPanelParameterTableWrapper element(long panelId, String name, String params, Long position) {
        return OperationPanelParameterTableWrapper.builder().operationPanelId(panelId).name(name).params(params)
                .isCount(false).position(position).build();
    }

    /**
     * Writes each pinnable view as viewId/viewType in list form, for example [createprocess/main,
     * ...].
     */
    private static String pinnable(OperationPanelService service) {
        return service.getUserViewData().stream().map(view -> view.getViewId() + "/" + view.getViewType())
                .collect(Collectors.toList()).toString();
    }

    private static String names(Long panelId) {
        return OperationPanelMethods.getAllOperationPanelParametersForOperationPanel(panelId).stream()
                .map(OperationPanelParametersTable::getName).collect(Collectors.toList()).toString();
    }
}
