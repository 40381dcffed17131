package com.valdador.pwfl.web.util;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The JSON answer of a REST call that did not produce its result: whether it succeeded and a
 * message for the client.
 */
@Getter
@AllArgsConstructor
public class JsonMessage {

    /**
     * Both values are set by the constructor and have no setters.
     */
    private final boolean success;

    private final String message;
}
