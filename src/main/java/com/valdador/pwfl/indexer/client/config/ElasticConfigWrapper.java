/*
 * Gives static code outside Spring injection the Elasticsearch environment name, looking the bean
 * up on each call and returning empty when the name is null.
 */
package com.valdador.pwfl.indexer.client.config;

import com.valdador.pwfl.util.SpringContext;

import java.util.Optional;

public class ElasticConfigWrapper {

    private static ElasticConfig bean() {
        return SpringContext.getBean(ElasticConfig.class);
    }

    public static Optional<String> getEnvironmentName() {
        return Optional.ofNullable(bean().getEnvironmentName());
    }
}
