package com.valdador.pwfl.view.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A saved view of a user: a search of processes and tasks, or an SQL query (source "SQLQuery").
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ViewDto {

    /**
     * Built from the view table by the view service. Setting fields here changes only this object.
     */
    private Long id;
    private String name;
    private String description;
    /** the owner */
    private String userName;
    private String source;
}
