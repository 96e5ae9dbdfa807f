/*
 * Editable fields of a Plus Proxy configuration. The id is not part of it, so an update cannot
 * change it.
 */
package com.valdador.pwfl.administration.application.plusproxy;

public record EditPlusProxyApplicationDto(
        String name,
        boolean defaultConfiguration,
        String url,
        String apiKey) {
}
