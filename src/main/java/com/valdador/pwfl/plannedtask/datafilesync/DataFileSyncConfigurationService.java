package com.valdador.pwfl.plannedtask.datafilesync;

import java.util.List;
import java.util.Optional;

/**
 * The configurations of the data files that are synchronised into tables.
 */
public interface DataFileSyncConfigurationService {

    List<DataFileSyncConfiguration> findAll();

    Optional<DataFileSyncConfiguration> findById(Long id);

    DataFileSyncConfiguration addConfiguration(DataFileSyncConfiguration configuration);

    DataFileSyncConfiguration updateConfiguration(Long id, DataFileSyncConfiguration configuration);

    void deleteConfiguration(Long id);
}
