package com.valdador.pwfl.operationPanel;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A view a user may pin on the operation panel (see {@link com.talrarex.util.UserViewData}),
 * with its kind translated.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UserViewDataDto {

    private String viewId;
    /**
     * viewType is the kind as the code knows it; translatedViewType is the same kind for display.
     */
    private String viewType;
    private String translatedViewType;
    private String viewName;
    private int viewLevel;
    private int id;
    private String imageName;
    private String viewTypeName;
}
