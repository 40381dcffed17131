package com.valdador.pwfl.experimental;

/**
 * The features of the system that are still experimental: each is off unless the installation
 * switches it on (see {@link ExperimentalConfiguration}).
 */
public enum ExperimentalFeature {

    /** Periodic logging of the state of the application's threads. */
    DUMP_THREAD_STATE,

    /** Indexing and search of processes and tasks in Elasticsearch. */
    ELASTIC,

    /** The new page of advanced process search results. */
    NEW_ADVANCED_SEARCH_RESULTS
}
