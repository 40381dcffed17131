package com.valdador.pwfl.dashboard.internal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * The system dashboard of each user, kept once worked out (by the dashboard, which is not part of
 * this tree) until the cache is invalidated, e.g. when processes move to another package version
 * and the figures it shows change.
 */
@Component
public class UserSystemDashboardCache {

    /**
     * Concurrent map, so clear() may run while other threads read or store entries.
     */
    private final Map<String, Object> dashboards = new ConcurrentHashMap<>();

    public void invalidateAll() {
        dashboards.clear();
    }
}
