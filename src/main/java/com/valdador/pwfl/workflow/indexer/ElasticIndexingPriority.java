package com.valdador.pwfl.workflow.indexer;

/**
 * How urgently an object is (re)indexed in Elasticsearch.
 */
public enum ElasticIndexingPriority {

    /** Bulk reindexing that may wait behind the indexing of users' work. */
    LOW
}
