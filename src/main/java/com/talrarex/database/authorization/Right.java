package com.talrarex.database.authorization;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A right granted to a user or to a group: the path of the right (as
 * {@link RightTreeBuilder} builds it), which covers the path and everything below it.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class Right {

    private Long id;
    /** The user name, or the group id when {@link #isGroup} is set. */
    private String resourceId;
    private Boolean isGroup;
    private String rightName;
}
