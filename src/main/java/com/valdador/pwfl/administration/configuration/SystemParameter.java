package com.valdador.pwfl.administration.configuration;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A system parameter stored in the database: a value under a key, in a {@link Category}.
 */
@Getter
@Setter
@NoArgsConstructor
public class SystemParameter {

    private Long id;
    /**
     * getSystemParameter uses uniqueResult, so a key must be stored at most once.
     */
    private String key;
    private String value;

    public SystemParameter(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
