package com.valdador.pwfl.indexer.client;

import co.elastic.clients.elasticsearch.ElasticsearchClient;
import co.elastic.clients.elasticsearch._types.Conflicts;
import co.elastic.clients.elasticsearch.tasks.GetTasksResponse;
import co.elastic.clients.json.JsonData;
import co.elastic.clients.json.jackson.JacksonJsonpMapper;
import co.elastic.clients.transport.rest_client.RestClientTransport;

import com.valdador.pwfl.config.home.HomeDirectory;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalFeature;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import javax.annotation.PreDestroy;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.log4j.Logger;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * The connection to the Elasticsearch server that indexes processes and tasks. It is built on
 * first use from config/elastic.properties of the home directory laid over config-defaults/ on the
 * classpath, and only while the experimental feature ELASTIC is on; otherwise every use fails and
 * no server is contacted.
 */
@Component
public class ElasticClient {

    private static final Logger log = Logger.getLogger(ElasticClient.class);

    static final String FILE = "elastic.properties";

    /**
     * Replaces the old login by the new one in every top-level field of the document that holds
     * exactly the old login, or a list with it as an element; a document without it is left
     * untouched.
     */
    static final String REPLACE_LOGIN_SCRIPT = "boolean changed = false;"
            + " for (def entry : ctx._source.entrySet()) {"
            + "  def value = entry.getValue();"
            + "  if (value instanceof String && value == params.oldLogin) { entry.setValue(params.newLogin); changed = true; }"
            + "  else if (value instanceof List) {"
            + "   for (int i = 0; i < value.size(); i++) {"
            + "    if (value.get(i) == params.oldLogin) { value.set(i, params.newLogin); changed = true; }"
            + "   }"
            + "  }"
            + " }"
            + " if (!changed) { ctx.op = 'noop'; }";

    @Autowired
    private Experimental experimental;

    /**
     * The configuration is read once per instance, so later edits to the files are not seen.
     */
    private Properties properties;
    private RestClientTransport transport;
    /**
     * The transport and client are null until the first getClient() and again after close(). All
     * access goes through this object's lock.
     */
    private ElasticsearchClient client;

    /**
     * The client, built on the first call.
     *
     * @throws IllegalStateException when the feature ELASTIC is off
     */
    public synchronized ElasticsearchClient getClient() throws IOException {
        // The feature is checked on every call, not only when the client is first built.
        if (!experimental.hasFeature(ExperimentalFeature.ELASTIC)) {
            throw new IllegalStateException("Elasticsearch is not enabled (experimental feature ELASTIC)");
        }
        if (client == null) {
            Properties config = getProperties();
            RestClientBuilder builder = RestClient.builder(HttpHost.create(config.getProperty("elastic.url").trim()));
            final String username = config.getProperty("elastic.username", "").trim();
            // Basic authentication is used only when a username is set. The password is not
            // trimmed and defaults to empty.
            if (!username.isEmpty()) {
                final BasicCredentialsProvider credentials = new BasicCredentialsProvider();
                credentials.setCredentials(AuthScope.ANY,
                        new UsernamePasswordCredentials(username, config.getProperty("elastic.password", "")));
                // The credentials are offered to any host, port and realm the client talks to.
                builder.setHttpClientConfigCallback(httpClient -> httpClient.setDefaultCredentialsProvider(credentials));
            }
            transport = new RestClientTransport(builder.build(), new JacksonJsonpMapper());
            client = new ElasticsearchClient(transport);
            log.info("Elasticsearch client built for " + config.getProperty("elastic.url"));
        }
        return client;
    }

    /**
     * The full name of one of the system's indices, e.g. "processes" gives "plusworkflow_processes"
     * with the default prefix.
     */
    public String indexName(String name) throws IOException {
        // A missing prefix key means no prefix, so "processes" stays "processes".
        return getProperties().getProperty("elastic.index.prefix", "").trim() + name;
    }

    /**
     * The state of a task the server runs in the background.
     */
    public GetTasksResponse checkTaskResult(String taskId) throws IOException {
        // This goes through getClient(), so it fails the same way while ELASTIC is off.
        return getClient().tasks().get(request -> request.taskId(taskId));
    }

    /**
     * Whether the server answers.
     */
    public boolean isAvailable() {
        try {
            // Any failure counts as not available rather than propagating, including the feature
            // being off (IllegalStateException) or a missing url.
            return getClient().ping().value();
        } catch (IOException | RuntimeException e) {
            log.debug("Elasticsearch does not answer", e);
            return false;
        }
    }

    /**
     * Starts, in the background on the server, the replacement of the old login by the new one in
     * the documents of the index, and answers the id of the server's task.
     */
    public String updateLogin(String index, String oldLogin, String newLogin) throws IOException {
        // matchAll visits every document, and the script turns those without the login into
        // no-ops. With Conflicts.Proceed, documents changed meanwhile are skipped instead of
        // failing the run. With waitForCompletion(false), the call returns a task id at once.
        return getClient().updateByQuery(request -> request
                .index(index)
                .conflicts(Conflicts.Proceed)
                .waitForCompletion(false)
                .query(query -> query.matchAll(all -> all))
                .script(script -> script
                        .lang("painless")
                        .source(REPLACE_LOGIN_SCRIPT)
                        .params("oldLogin", JsonData.of(oldLogin))
                        .params("newLogin", JsonData.of(newLogin))))
                .task();
    }

    @PreDestroy
    public synchronized void close() throws IOException {
        // Nulling the client lets a later getClient() build a new one, as long as ELASTIC is still
        // on.
        if (transport != null) {
            transport.close();
            transport = null;
            client = null;
        }
    }

    /**
     * The home file is read only when the home property has text, and its keys override the
     * classpath defaults.
     */
    private synchronized Properties getProperties() throws IOException {
        if (properties == null) {
            Properties config = PropertiesLoaderUtils.loadProperties(new ClassPathResource("config-defaults/" + FILE));
            String home = System.getProperty(HomeDirectory.SYSTEM_PROPERTY);
            if (StringUtils.hasText(home)) {
                Path file = Paths.get(home.trim()).resolve("config/" + FILE);
                if (Files.exists(file)) {
                    PropertiesLoaderUtils.fillProperties(config, new FileSystemResource(file.toFile()));
                }
            }
            // The properties are kept only after loading succeeds, so a failed read is tried again
            // on the next call.
            properties = config;
        }
        return properties;
    }
}
