package com.valdador.pwfl.dashboard.internal.gadget;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Generates the system's own dashboard gadgets at start, after the plugins and the post-initialize
 * upgrades. This tree holds no gadget definitions (no gadget classes, tables or files; the
 * dashboard itself is not part of it), so there is nothing to generate and generate() only says
 * so.
 */
@Slf4j
@Component
public class SystemGadgetsGenerator {

    /**
     * Has no effect besides the log line, so it may run any number of times.
     */
    public void generate() {
        log.info("No system gadget definitions exist; no system gadgets generated");
    }
}
