/*
 * Builds the Elasticsearch sync and async client beans, each on its own REST transport, and keeps
 * a shared flag saying whether the cluster answers. Connection settings come from the properties
 * file when the ELASTIC experimental feature is on, and from localhost defaults otherwise. Each
 * transport build stores the resolved settings, which getEnvironmentName reads later. The health
 * flag is set from outside by the periodic health check and read by other code.
 */
package com.valdador.pwfl.indexer.client.config;

import co.elastic.clients.elasticsearch.ElasticsearchAsyncClient;
import co.elastic.clients.elasticsearch.ElasticsearchClient;
import co.elastic.clients.json.jackson.JacksonJsonpMapper;
import co.elastic.clients.transport.ElasticsearchTransport;
import co.elastic.clients.transport.rest_client.RestClientTransport;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemPropertiesBean;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalFeature;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ElasticConfig {

    @Autowired
    private Experimental experimental;
    @Autowired
    private SystemPropertiesBean systemPropertiesBean;
    private ElasticProperties elasticProperties;
    /**
     * Volatile because the health-check timer writes it on its own thread while other threads read
     * it; it starts true until a ping says otherwise.
     */
    private volatile boolean elasticWorks = true;

    @Bean
    public ElasticsearchClient elasticsearchClient() {
        return new ElasticsearchClient(prepareElasticsearchTransport());
    }

    @Bean
    public ElasticsearchAsyncClient elasticsearchAsyncClient() {
        return new ElasticsearchAsyncClient(prepareElasticsearchTransport());
    }

    /**
     * Runs once per client bean, so each bean gets its own RestClient, and each run re-resolves
     * the settings and overwrites the shared elasticProperties field.
     */
    private ElasticsearchTransport prepareElasticsearchTransport() {
        elasticProperties = resolveProperties();
        RestClientBuilder restClientBuilder = RestClient.builder(
                new HttpHost(elasticProperties.getHostname(), elasticProperties.getPort(), elasticProperties.getProtocol())
        );
        // Basic authentication is set up only when both username and password are non-empty;
        // otherwise requests carry no credentials.
        if (StringUtils.isNotEmpty(elasticProperties.getUsername()) && StringUtils.isNotEmpty(elasticProperties.getPassword())) {
            resolveCredentials(elasticProperties, restClientBuilder);
        }
        // The parameter is read as seconds and converted to milliseconds, e.g. 30 becomes a 30000
        // ms socket timeout.
        restClientBuilder.setRequestConfigCallback(requestConfigBuilder -> requestConfigBuilder
                .setSocketTimeout(systemPropertiesBean.getLong(DefinedSystemParameter.ELASTIC_REQUEST_TIMEOUT).intValue() * 1000));
        return new RestClientTransport(restClientBuilder.build(), new JacksonJsonpMapper());
    }

    private ElasticProperties resolveProperties() {
        return experimental.hasFeature(ExperimentalFeature.ELASTIC) ? ElasticPropertiesResolver.read() : ElasticPropertiesResolver.defaultConfig();
    }

    private void resolveCredentials(ElasticProperties elasticProperties, RestClientBuilder restClientBuilder) {
        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        // AuthScope.ANY offers these credentials to any host and realm that challenges the client.
        credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(elasticProperties.getUsername(), elasticProperties.getPassword()));
        restClientBuilder.setHttpClientConfigCallback(httpClientBuilder -> httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider));
    }

    /**
     * Needs a client bean to have been created first, since elasticProperties stays null until
     * prepareElasticsearchTransport has run.
     */
    public String getEnvironmentName() {
        return elasticProperties.getEnvironment();
    }

    public boolean isElasticWorks() {
        return elasticWorks;
    }

    public void setElasticWorks(final boolean elasticWorks) {
        this.elasticWorks = elasticWorks;
    }
}
