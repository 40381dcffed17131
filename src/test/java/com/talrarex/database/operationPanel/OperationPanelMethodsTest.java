package com.talrarex.database.operationPanel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valdador.pwfl.myViews.service.dao.OperationPanelParametersTableDao;
import com.valdador.pwfl.test.TestContext;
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
        long linkId = Math.abs(UUID.randomUUID().getMostSignificantBits() % 1000000000L);
        OperationPanelMethods.addOperationPanel("My panel", "Daily work", user);
        Long panelId = OperationPanelMethods.getFirstOperationPanelForUser(user).getId();
        try {
            OperationPanelMethods.addOperationPanelParameters(panelId, "New order", "process", "order", true, 2L);
            OperationPanelMethods.addOperationPanelParameters(panelId, "Invoices", "docclass", "7", false, 1L);
            OperationPanelMethods.addOperationPanelParameters(panelId, "Contracts", "link", String.valueOf(linkId), false, 3L);
            assertEquals("[Invoices, New order, Contracts]", names(panelId));

            // the link moves to the top
            List<OperationPanelParametersTable> elements = OperationPanelMethods.getAllOperationPanelParametersForOperationPanel(panelId);
            OperationPanelParametersTable link = elements.get(2);
            link.setPosition(0L);
            OperationPanelMethods.changeOperationPanelParameters(link);
            assertEquals("[Contracts, Invoices, New order]", names(panelId));
            List<OperationPanelParametersTable> withLink = TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateCallable<List<OperationPanelParametersTable>>) session ->
                    SpringContext.getBean(OperationPanelParametersTableDao.class).getOperationPanelParametersWithLinkId(linkId));
            assertEquals(1, withLink.size());
            assertEquals(link.getId(), withLink.get(0).getId());

            assertEquals(1, OperationPanelMethods.deleteOperationPanelParameters(elements.get(0).getId()));
            assertEquals("[Contracts, New order]", names(panelId));
            assertEquals(2, OperationPanelMethods.getOperationPanelById(panelId).getOperation_panel_parameters().size());
        } finally {
            for (OperationPanelParametersTable element : OperationPanelMethods.getAllOperationPanelParametersForOperationPanel(panelId)) {
                OperationPanelMethods.deleteOperationPanelParameters(element.getId());
            }
            OperationPanelMethods.deleteOperationPanel(panelId);
        }
    }

    private static String names(Long panelId) {
        return OperationPanelMethods.getAllOperationPanelParametersForOperationPanel(panelId).stream()
                .map(OperationPanelParametersTable::getName).collect(Collectors.toList()).toString();
    }
}
