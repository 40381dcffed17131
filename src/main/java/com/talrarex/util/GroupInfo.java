package com.talrarex.util;

import lombok.Getter;
import lombok.Setter;

/**
 * A user group as the group list shows it.
 */
@Getter
@Setter
public class GroupInfo {

    /**
     * Lombok builds the accessor names from these field names as written, prefix included.
     */
    private Long id;
    private String m_sGroupName;
    private String m_sGroupDescription;
}
