package com.valdador.pwfl.dashboard.internal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.springframework.stereotype.Component;

/**
 * The system dashboard of each user, kept once worked out until the cache is invalidated, e.g.
 * when processes move to another package version and the figures it shows change.
 */
@Component
public class UserSystemDashboardCache {

    private final Map<String, Object> dashboards = new ConcurrentHashMap<>();

    /**
     * The user's cached dashboard, or the one the loader works out for the user (then kept).
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String username, Function<String, T> loader) {
        return (T) dashboards.computeIfAbsent(username, loader);
    }

    public void invalidateAll() {
        dashboards.clear();
    }
}
