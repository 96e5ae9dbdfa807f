/*
 * Builds the synchronous and asynchronous Elasticsearch client beans, each over its own REST
 * transport made from properties read through ElasticPropertiesResolver. Each transport build
 * re-reads those properties into a shared field. The environment-name and enabled getters read
 * that field. reloadProperties replaces the field but does not rebuild clients that already exist.
 * A volatile flag, which starts as true, is kept for callers to set and read.
 */
package com.valdador.pwfl.indexer.client.config;

import co.elastic.clients.elasticsearch.ElasticsearchAsyncClient;
import co.elastic.clients.elasticsearch.ElasticsearchClient;
import co.elastic.clients.json.jackson.JacksonJsonpMapper;
import co.elastic.clients.transport.ElasticsearchTransport;
import co.elastic.clients.transport.rest_client.RestClientTransport;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemPropertiesBean;

import java.util.Optional;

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
    private SystemPropertiesBean systemPropertiesBean;

    private ElasticProperties elasticProperties;

    /**
     * Volatile so a value set by one thread is seen by threads that read it later.
     */
    private volatile boolean elasticWorks = true;

    @Bean
    public ElasticsearchClient elasticsearchClient() {
        // Each bean builds its own transport, so the two clients do not share a low-level
        // RestClient or its connections.
        return new ElasticsearchClient(prepareElasticsearchTransport());
    }

    @Bean
    public ElasticsearchAsyncClient elasticsearchAsyncClient() {
        return new ElasticsearchAsyncClient(prepareElasticsearchTransport());
    }

    private ElasticsearchTransport prepareElasticsearchTransport() {
        // This overwrites the shared field. getEnvironmentName and isEnabled read it, so they need
        // a transport to have been prepared, or reloadProperties to have run, before they are
        // called.
        elasticProperties = resolveProperties();

        RestClientBuilder restClientBuilder = RestClient.builder(
                new HttpHost(elasticProperties.getHostname(), elasticProperties.getPort(), elasticProperties.getProtocol())
        );

        // Credentials are set only when both username and password are non-empty. Otherwise
        // requests go out without basic authentication.
        if(StringUtils.isNotEmpty(elasticProperties.getUsername()) && StringUtils.isNotEmpty(elasticProperties.getPassword())) {
            resolveCredentials(elasticProperties, restClientBuilder);
        }

        // The parameter is taken as seconds and turned into milliseconds with int arithmetic. For
        // example, 30 becomes a socket timeout of 30000.
        restClientBuilder.setRequestConfigCallback(
                requestConfigBuilder -> requestConfigBuilder
                        .setSocketTimeout(systemPropertiesBean.getLong(DefinedSystemParameter.ELASTIC_REQUEST_TIMEOUT).intValue() * 1000)
        );

        return new RestClientTransport(restClientBuilder.build(), new JacksonJsonpMapper());
    }

    private ElasticProperties resolveProperties() {
        return ElasticPropertiesResolver.read();
    }

    private void resolveCredentials(ElasticProperties elasticProperties, RestClientBuilder restClientBuilder) {
        final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        // AuthScope.ANY offers these credentials to any host and realm that asks for them.
        credentialsProvider.setCredentials(
                AuthScope.ANY,
                new UsernamePasswordCredentials(elasticProperties.getUsername(), elasticProperties.getPassword())
        );
        restClientBuilder.setHttpClientConfigCallback(httpClientBuilder ->
                httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider)
        );
    }

    public String getEnvironmentName() {
        return elasticProperties.getEnvironment();
    }

    public boolean isEnabled() {
        // A missing enabled value counts as disabled.
        return Optional.ofNullable(elasticProperties.getEnabled()).orElse(false);
    }

    public void reloadProperties() {
        elasticProperties = resolveProperties();
    }

    public boolean isElasticWorks() {
        return elasticWorks;
    }

    public void setElasticWorks(final boolean elasticWorks) {
        this.elasticWorks = elasticWorks;
    }
}
