package com.valdador.pwfl.workflow.activity.indexer;

import com.valdador.pwfl.workflow.indexer.ElasticIndexingPriority;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry to the (re)indexing of activity instances in Elasticsearch, done apart from the caller's
 * work. Elasticsearch is an experimental feature, off unless configured.
 */
public final class ActivityIndexingWrapper {

    private static final Logger log = LoggerFactory.getLogger(ActivityIndexingWrapper.class);

    /**
     * Created eagerly. The private constructor keeps it the only instance.
     */
    private static final ActivityIndexingWrapper INSTANCE = new ActivityIndexingWrapper();

    private ActivityIndexingWrapper() {
    }

    public static ActivityIndexingWrapper get() {
        return INSTANCE;
    }

    /**
     * Asks for the activity to be indexed with the priority. Inert for now: the feature switch
     * (Experimental / ExperimentalFeature.ELASTIC) and the indexer belong to a later part of the
     * build, and until they exist the feature is off, so nothing is queued and no call reaches for a
     * server. With them, this queues the activity when the feature is on.
     */
    public void indexAsync(String processId, String activityId, boolean withProcess, ElasticIndexingPriority priority) {
        // Logs at debug level only. withProcess and priority change nothing while indexing is off.
        log.debug("Elasticsearch indexing is off: activity [{}] of process [{}] is not indexed", activityId, processId);
    }
}
