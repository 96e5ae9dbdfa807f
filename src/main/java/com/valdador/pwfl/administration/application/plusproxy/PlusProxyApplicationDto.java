/*
 * A Plus Proxy configuration as passed into and returned from the service, with its id.
 */
package com.valdador.pwfl.administration.application.plusproxy;

public record PlusProxyApplicationDto(
        String id,
        String name,
        boolean defaultConfiguration,
        String url,
        String apiKey) {
}
