package com.talrarex.util;

import java.util.Locale;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * An address a notification mail goes to, with the locale of the user it belongs to, so each
 * recipient gets the mail in their own language.
 */
@Getter
@AllArgsConstructor
public class EmailRecipient {

    /**
     * Both fields are final and are set only through the generated all-arguments constructor.
     */
    private final String email;
    private final Locale locale;
}
