package com.talrarex.util;

import lombok.Getter;
import lombok.Setter;

/**
 * One user's or group's right level (none, read, modify or delete) on a link of documents.
 */
@Getter
@Setter
public class LinkProtection {

    private String userName;
    private String isGroup;
    private String rightLevel;

    /**
     * Values are kept as given. Nothing checks isGroup or rightLevel.
     */
    public LinkProtection(String userName, String isGroup, String rightLevel) {
        this.userName = userName;
        this.isGroup = isGroup;
        this.rightLevel = rightLevel;
    }
}
