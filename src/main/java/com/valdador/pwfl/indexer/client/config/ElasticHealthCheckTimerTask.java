package com.valdador.pwfl.indexer.client.config;

import com.valdador.pwfl.indexer.client.ElasticClient;
import com.valdador.pwfl.util.SpringContext;

import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * Checks on each run whether the Elasticsearch server answers, and logs when it stops or starts
 * answering.
 */
public class ElasticHealthCheckTimerTask extends TimerTask {

    private static final Logger log = Logger.getLogger(ElasticHealthCheckTimerTask.class);

    /**
     * This is null until the first run, so the first run always logs the state.
     */
    private Boolean available;

    @Override
    public void run() {
        boolean now = SpringContext.getBean(ElasticClient.class).isAvailable();
        // Logging happens only on a change, so a long outage gives one error instead of one per
        // run.
        if (available == null || available != now) {
            if (now) {
                log.info("Elasticsearch is available");
            } else {
                log.error("Elasticsearch is not available");
            }
        }
        available = now;
    }
}
