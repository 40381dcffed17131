package com.valdador.pwfl.indexer.workflow.activity.scheduler.service;

import com.valdador.pwfl.indexer.client.ElasticClient;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Keeps the Elasticsearch index of tasks (activities) in step with changes made outside the
 * indexing of single tasks.
 */
@Service
public class ActivitySyncIndexingService {

    static final String INDEX = "activities";

    @Autowired
    private ElasticClient elasticClient;

    /**
     * Starts replacing a renamed user's login in the task index; answers the server's task id, to
     * be followed with {@link ElasticClient#checkTaskResult(String)}.
     */
    public String updateLogin(String oldLogin, String newLogin) throws IOException {
        // The name gets the configured prefix. The server finishes the task after this returns, so
        // the index may still hold the old login for a while.
        return elasticClient.updateLogin(elasticClient.indexName(INDEX), oldLogin, newLogin);
    }
}
