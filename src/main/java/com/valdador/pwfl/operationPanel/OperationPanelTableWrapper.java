package com.valdador.pwfl.operationPanel;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A user's operation panel as the service gives it: name, description, owner and the ids of its
 * elements.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OperationPanelTableWrapper {

    private Long id;
    private String name;
    private String description;
    private String userId;
    /**
     * Ids of the panel's elements, as addParameter gives them; the elements themselves are read by
     * getOperationPanelParameter.
     */
    private List<Long> operationPanelParametersId;
}
