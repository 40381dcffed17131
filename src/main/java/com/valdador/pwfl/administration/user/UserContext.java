package com.valdador.pwfl.administration.user;

/**
 * The user the current thread works for: bound for the length of a request by
 * {@link #activate(UserInfo)} and released by {@link #deactivate()}.
 */
public final class UserContext {

    /**
     * Per thread, so work handed to another thread does not see the context.
     */
    private static final ThreadLocal<UserContext> CURRENT = new ThreadLocal<>();

    private final UserInfo user;

    private UserContext(UserInfo user) {
        this.user = user;
    }

    public static void activate(UserInfo user) {
        // Replaces any context already bound, without a check.
        CURRENT.set(new UserContext(user));
    }

    public static void deactivate() {
        // Must run at the end of each request, or a pooled thread keeps the previous user.
        CURRENT.remove();
    }

    /**
     * The context of the current thread; throws IllegalStateException when none is active.
     */
    public static UserContext current() {
        UserContext context = CURRENT.get();
        if (context == null) {
            throw new IllegalStateException("No user context is active on this thread");
        }
        return context;
    }

    public UserInfo getUser() {
        return user;
    }
}
