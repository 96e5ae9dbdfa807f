package com.valdador.pwfl.administration.application.plusproxy;

/**
 * Turns a configuration into its transfer form, with the API key in plain text, and back, with the
 * key encrypted.
 */
class PlusProxyApplicationMapper {

    PlusProxyApplicationDto toDto(PlusProxyApplication entity) {
        return new PlusProxyApplicationDto(entity.getId(), entity.getName(), entity.isDefaultConfiguration(), entity.getUrl(),
                entity.getDecryptedApiKey());
    }

    PlusProxyApplication toEntity(PlusProxyApplicationDto dto) {
        return PlusProxyApplication.builder().id(dto.id()).name(dto.name()).defaultConfiguration(dto.defaultConfiguration())
                .url(dto.url()).encryptedApiKey(dto.apiKey()).build();
    }
}
