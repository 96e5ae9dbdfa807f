package com.valdador.pwfl.indexer.client.config;

import com.valdador.pwfl.config.mapper.ConfigurationProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

/**
 * The settings of config/elastic.properties: where the search server listens, its credentials and
 * the name of this environment, which prefixes the index names.
 */
@Getter
@Builder
@AllArgsConstructor
@ConfigurationProperties
public class ElasticProperties {

    private String hostname;
    private Integer port;
    private String protocol;
    private String username;
    private String password;
    private String environment;
}
