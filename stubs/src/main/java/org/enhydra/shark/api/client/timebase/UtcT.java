// Stand-in for the workflow engine's (Enhydra Shark) UTC time value: only the members the project calls.
package org.enhydra.shark.api.client.timebase;

import java.sql.Timestamp;

/**
 * A point in time in milliseconds since the epoch. The inaccuracy and time zone offset of the
 * constructor are not kept: nothing reads them.
 */
public class UtcT {

    private final long time;

    public UtcT(long time, long inacclo, short inacchi, short tdf) {
        this.time = time;
    }

    public Timestamp getTimestamp() {
        return new Timestamp(time);
    }
}
