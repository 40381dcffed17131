package com.valdador.pwfl.elastic.service;

import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalFeature;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The queue of Elasticsearch indexing work, run one piece after another by one thread started by
 * {@link #onSystemConfigured()}; while the experimental feature ELASTIC is off the queue stays idle.
 */
@Service
public class ElasticQueueService {

    private static final Logger log = Logger.getLogger(ElasticQueueService.class);

    static final long TERMINATION_TIMEOUT_MINUTES = 5;

    @Autowired
    private Experimental experimental;

    private ExecutorService executor;

    /**
     * Starts the queue's thread.
     */
    public synchronized void onSystemConfigured() {
        // Checked at each call, so with the feature turned on later, the next call starts the
        // queue.
        if (!experimental.hasFeature(ExperimentalFeature.ELASTIC)) {
            log.info("Elasticsearch is off; the indexing queue stays idle");
            return;
        }
        // A second call keeps the running thread. A single thread runs the pieces in the order
        // queued.
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "ElasticQueue");
                // A daemon thread, so a queue that was never stopped does not keep the JVM alive.
                thread.setDaemon(true);
                return thread;
            });
            log.info("Elasticsearch indexing queue started");
        }
    }

    /**
     * Takes no more work and waits (up to {@value #TERMINATION_TIMEOUT_MINUTES} minutes) for the
     * queued work to finish; what is left then is interrupted.
     */
    public void awaitQueueTermination() throws InterruptedException {
        // The executor is taken and cleared under the lock, but the wait runs outside it so
        // onSystemConfigured is not blocked for minutes. A call meanwhile may start a new queue.
        ExecutorService stopping;
        synchronized (this) {
            stopping = executor;
            executor = null;
        }
        if (stopping == null) {
            return;
        }
        stopping.shutdown();
        if (!stopping.awaitTermination(TERMINATION_TIMEOUT_MINUTES, TimeUnit.MINUTES)) {
            // shutdownNow interrupts the running piece and returns the pieces never started, which
            // are counted here.
            log.warn("Elasticsearch indexing queue did not finish in time; " + stopping.shutdownNow().size() + " pieces dropped");
        }
    }
}
