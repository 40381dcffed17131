package com.talrarex.ldap;

import java.text.Format;
import java.text.MessageFormat;

import org.apache.commons.lang3.StringUtils;

/**
 * Rules of the LDAP domains' settings that need no directory server.
 */
public class LDAPManager {

    private LDAPManager() {
    }

    /**
     * Checks a domain's user name template: the pattern that makes the name to log in to the
     * directory from the name the user typed, in {@link MessageFormat} syntax with {0} for the
     * typed name, e.g. "{0}@example.com" or "EXAMPLE\{0}". A blank template (none) is valid; a
     * template must otherwise be a valid pattern that uses {0}, without a number or date style, and
     * no other argument.
     */
    public static boolean validateTemplate(String template) {
        if (StringUtils.isBlank(template)) {
            return true;
        }
        MessageFormat format;
        try {
            // Unbalanced braces or a malformed argument make the constructor throw.
            format = new MessageFormat(template);
        } catch (IllegalArgumentException e) {
            return false;
        }
        // one argument, {0}, as plain text (no number or date style)
        Format[] formatsByArgument = format.getFormatsByArgumentIndex();
        return formatsByArgument.length == 1 && formatsByArgument[0] == null;
    }
}
