package com.valdador.pwfl.license.trial.service;

import com.valdador.pwfl.config.home.HomeDirectory;
import com.valdador.pwfl.license.trial.TrialLicense;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * The trial licence. Its state (whether the trial was disabled, and the latest time the system was
 * seen running) is kept in {@link #STATE_FILE} of the home directory, or only in memory when no
 * home directory is set.
 * <p>
 * A trial period is granted by the maker in signed form; checking it needs the maker's key
 * material, which this tree does not hold, so no trial period is ever known here and the trial
 * always counts as expired (never valid).
 */
@Service
public class TrialService {

    private static final Logger log = Logger.getLogger(TrialService.class);

    public static final String STATE_FILE = "config/trial.properties";
    static final String DISABLED = "disabled";
    static final String PROCESS_TIME = "processTime";

    public synchronized TrialLicense readLicense() {
        boolean disabled = Boolean.parseBoolean(readState().getProperty(DISABLED));
        // Expired is always true, so the result is never valid. Only the disabled flag comes from
        // the stored state.
        return new TrialLicense(disabled, true);
    }

    /**
     * Disables the trial for good: a disabled trial never becomes valid again.
     */
    public synchronized void createDisabledLicense() throws IOException {
        Properties state = readState();
        state.setProperty(DISABLED, Boolean.TRUE.toString());
        writeState(state);
        log.info("Trial licence disabled");
    }

    /**
     * False when the clock reads earlier than the latest time the system was seen running, i.e.
     * the clock was turned back.
     */
    public synchronized boolean isProcessTimeProper() {
        String processTime = readState().getProperty(PROCESS_TIME);
        // With no time recorded yet, the time counts as proper. A non-numeric stored value makes
        // parseLong throw NumberFormatException.
        return processTime == null || System.currentTimeMillis() >= Long.parseLong(processTime);
    }

    /**
     * Records the current time as the latest time the system was seen running, unless the clock
     * reads earlier than the one recorded.
     */
    public synchronized void recordProcessTime() throws IOException {
        // When the clock was turned back, the recorded time stays as it is, so this check keeps
        // failing until the clock passes it again.
        if (isProcessTimeProper()) {
            Properties state = readState();
            state.setProperty(PROCESS_TIME, Long.toString(System.currentTimeMillis()));
            writeState(state);
        }
    }

    /**
     * This holds the last written state, and it is read back only while there is no state file.
     */
    private Properties memoryState = new Properties();

    private Properties readState() {
        Path file = stateFile();
        if (file == null || !Files.isRegularFile(file)) {
            // It is cloned so the caller's changes do not reach the held state before writeState.
            return (Properties) memoryState.clone();
        }
        Properties state = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            state.load(in);
        } catch (IOException e) {
            // On a read error, whatever was loaded before the error is returned, possibly nothing,
            // instead of failing.
            log.error("Cannot read " + file, e);
        }
        return state;
    }

    private void writeState(Properties state) throws IOException {
        // Memory is updated before the file, so a failed write still leaves this JVM seeing the
        // new state.
        memoryState = (Properties) state.clone();
        Path file = stateFile();
        if (file != null) {
            // This creates config/ under the home directory when it is missing.
            Files.createDirectories(file.getParent());
            // This overwrites any existing state file completely.
            try (OutputStream out = Files.newOutputStream(file)) {
                state.store(out, null);
            }
        }
    }

    private static Path stateFile() {
        String home = System.getProperty(HomeDirectory.SYSTEM_PROPERTY);
        if (home == null || home.trim().isEmpty()) {
            return null;
        }
        return Paths.get(home.trim()).resolve(STATE_FILE);
    }
}
