package com.valdador.pwfl.administration.user;

import java.util.Optional;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * While a user is deactivated, the users that take over the user's open tasks. Bound to the
 * deactivating thread through {@link #LOCAL}, so the assignment resolution assigns those tasks to
 * them.
 */
@Getter
@AllArgsConstructor
public class DeactivationAssignmentContext {

    /**
     * Whoever sets it must remove it in a finally block. A pooled thread would otherwise carry it
     * into unrelated work.
     */
    public static final Local LOCAL = new Local();

    private final Set<String> newUsernames;

    /** The context bound to the current thread. */
    public static class Local extends ThreadLocal<DeactivationAssignmentContext> {

        public Optional<DeactivationAssignmentContext> currentOptional() {
            // Empty when no deactivation is bound to this thread.
            return Optional.ofNullable(get());
        }
    }
}
