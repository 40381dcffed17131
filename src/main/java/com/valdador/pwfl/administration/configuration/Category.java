package com.valdador.pwfl.administration.configuration;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A group of system parameters; the type tells which settings it belongs to, e.g.
 * "systemParameters".
 */
@Getter
@Setter
@NoArgsConstructor
public class Category {

    private Long id;
    private String type;
    /**
     * Never null on a new category; a constructed one starts with no parameters.
     */
    private List<SystemParameter> systemParameters = new ArrayList<>();

    public Category(String type) {
        this.type = type;
    }
}
