package com.valdador.pwfl.util;

import java.io.File;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Timer task that deletes the application's old temporary files: everything in
 * {@link #TEMP_DIRECTORY} (where the spreadsheet exports put their temporary files) not modified
 * for {@link #MAX_AGE_MS}.
 */
public class TempFilesCleanerTimer extends TimerTask {

    private static final Logger log = Logger.getLogger(TempFilesCleanerTimer.class);

    public static final long PERIOD_MS = TimeUnit.HOURS.toMillis(1);

    public static final long MAX_AGE_MS = TimeUnit.DAYS.toMillis(1);

    public static final File TEMP_DIRECTORY = new File(System.getProperty("java.io.tmpdir"), "plusworkflow-temp");

    @Override
    public void run() {
        try {
            // The cutoff is now minus one day: a file last modified 25 hours ago goes, one
            // modified 23 hours ago stays.
            long deleted = deleteOlderThan(TEMP_DIRECTORY, System.currentTimeMillis() - MAX_AGE_MS);
            log.info("Deleted " + deleted + " temporary files from " + TEMP_DIRECTORY);
        } catch (RuntimeException e) {
            // A failed run must not cancel the timer.
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Deletes the files under the directory last modified before the time, and the folders they
     * leave empty; the directory itself stays.
     */
    private long deleteOlderThan(File directory, long time) {
        // listFiles gives null when the directory does not exist or cannot be read, so a missing
        // temp directory counts as nothing deleted.
        File[] files = directory.listFiles();
        if (files == null) {
            return 0;
        }
        long deleted = 0;
        for (File file : files) {
            if (file.isDirectory()) {
                deleted += deleteOlderThan(file, time);
                // A folder goes only when it is empty after the recursion and is itself older than
                // the cutoff. Folders never add to the count.
                String[] left = file.list();
                if (left != null && left.length == 0 && file.lastModified() < time) {
                    file.delete();
                }
            } else if (file.lastModified() < time) {
                if (file.delete()) {
                    deleted++;
                } else {
                    log.warn("Cannot delete temporary file " + file);
                }
            }
        }
        return deleted;
    }
}
