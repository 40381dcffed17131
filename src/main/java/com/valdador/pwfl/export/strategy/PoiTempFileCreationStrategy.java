package com.valdador.pwfl.export.strategy;

import com.valdador.pwfl.util.TempFilesCleanerTimer;

import org.apache.poi.util.DefaultTempFileCreationStrategy;
import org.apache.poi.util.TempFile;

/**
 * Makes Apache POI put its temporary files (e.g. of streamed spreadsheet exports) in the
 * application's temporary folder, which {@link TempFilesCleanerTimer} cleans.
 */
public final class PoiTempFileCreationStrategy {

    private PoiTempFileCreationStrategy() {
    }

    /**
     * The strategy is global to the JVM and applies to every POI temp file created after this
     * call, so call it before the first export.
     */
    public static void setCreationStrategy() {
        TempFile.setTempFileCreationStrategy(new DefaultTempFileCreationStrategy(TempFilesCleanerTimer.TEMP_DIRECTORY));
    }
}
