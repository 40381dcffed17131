package com.talrarex.database;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A share of a saved view (viewId) with a user, or with a group when isGroup is "true".
 */
@Getter
@Setter
@NoArgsConstructor
public class UserSearchViewProtectionTable {

    private Long id;
    private Long viewId;
    private String shareUserId;
    private String isGroup;
}
