package com.talrarex.database.operationPanel;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A user's operation panel (userId is the user name) with the elements pinned on it, in order of
 * their position.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(exclude = "operation_panel_parameters")
public class OperationPanelTable {

    private Long id;
    private String name;
    private String description;
    private String userId;
    /**
     * Left out of toString, so printing a panel does not print its elements. The list starts
     * empty, not null.
     */
    private List<OperationPanelParametersTable> operation_panel_parameters = new ArrayList<>();

    public OperationPanelTable(String name, String description, String userId) {
        this.name = name;
        this.description = description;
        this.userId = userId;
    }
}
