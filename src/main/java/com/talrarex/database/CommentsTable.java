package com.talrarex.database;

import lombok.Getter;
import lombok.Setter;

/**
 * A comment a user wrote on a process; time is when, in milliseconds since the epoch.
 */
@Getter
@Setter
public class CommentsTable {

    private Long id;
    private String processId;
    private String userName;
    private Long time;
    private String comment;
}
