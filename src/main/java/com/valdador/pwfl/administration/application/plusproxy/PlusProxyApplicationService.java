package com.valdador.pwfl.administration.application.plusproxy;

import java.util.List;
import java.util.Optional;

/**
 * The configurations of the proxy application: at most one of them is the default.
 */
public interface PlusProxyApplicationService {

    List<PlusProxyApplicationDto> getAll();

    Optional<PlusProxyApplicationDto> findById(String id);

    Optional<PlusProxyApplicationDto> findDefaultConfiguration();

    PlusProxyApplicationDto create(PlusProxyApplicationDto applicationDto);

    PlusProxyApplicationDto update(String id, EditPlusProxyApplicationDto updatedApplication);

    void delete(String id);
}
