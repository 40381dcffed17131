package com.valdador.pwfl.operationPanel;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An element of an operation panel as the service gives and takes it, with its name, type and
 * parameter also translated for display.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OperationPanelParameterTableWrapper {

    private Long id;
    private String name;
    private String translatedName;
    private String type;
    private String translatedType;
    /**
     * Holds "type|parameter" as addParameter takes it; translatedParams is that parameter as shown
     * to the user.
     */
    private String params;
    private String translatedParams;
    private Boolean isCount;
    private Long position;
    private Long operationPanelId;
}
