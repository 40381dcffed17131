package com.valdador.pwfl.operationPanel;

import java.util.List;

/**
 * Users' operation panels: the panel of a user, the elements pinned on it, and the views a user
 * may pin.
 */
public interface OperationPanelService {

    /**
     * Removes the elements of every panel that open the document class.
     */
    void deleteParamsByDocClass(Long docClassId);

    /**
     * The panel of the user, or null when the user has none.
     */
    OperationPanelTableWrapper getOperationPanelForUser(String username);

    /**
     * The panel, or null when there is none with this id.
     */
    OperationPanelTableWrapper getOperationPanel(Long id);

    /**
     * Sets the name and description of the panel; a panel that does not exist is first created
     * for the current user.
     */
    void updateOperationPanel(Long id, OperationPanelTableWrapper panelTableWrapper);

    /**
     * Creates an empty panel for the user and gives its id.
     */
    long createOperationPanel(String username);

    /**
     * The views the current user may pin on the panel: processes to create, document classes,
     * document sets, saved search views and reports, each under its heading.
     */
    List<UserViewDataDto> getUserViewData();

    List<OperationPanelParameterTableWrapper> getOperationPanelParameters(Long id);

    /**
     * One element by its own id, the id that addParameter gives.
     */
    OperationPanelParameterTableWrapper getOperationPanelParameter(Long id);

    /**
     * Removes an element from the current user's panel.
     */
    void deleteParam(Long id);

    /**
     * Adds an element to a panel; its params are "type|parameter". Gives the element's id.
     */
    long addParameter(OperationPanelParameterTableWrapper operationPanelParameter);

    /**
     * Sets the element of this id to the given values; params keep the "type|parameter" form of
     * addParameter.
     */
    void changePanelParameter(Long id, OperationPanelParameterTableWrapper operationPanelParameter);

    /**
     * The elements, on any panel, whose parameter is the link of this id.
     */
    List<OperationPanelParameterTableWrapper> getOperationPanelParametersWithLinkId(Long linkId);

    /**
     * The elements, on any panel, whose parameter is the view of this id.
     */
    List<OperationPanelParameterTableWrapper> getOperationPanelParametersWithViewId(Long viewId);
}
