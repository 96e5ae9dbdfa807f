/*
 * Spring service that passes configuration CRUD calls to a repository that works directly with
 * DataFileSyncConfiguration objects. Finding, adding and deleting are plain delegations. An update
 * first loads the stored configuration, copies the editable fields onto it and saves the merged
 * object, so the stored id is always kept.
 */
package com.valdador.pwfl.plannedtask.datafilesync;

import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor(onConstructor = @__(@Autowired))
class DataFileSyncConfigurationServiceImpl implements DataFileSyncConfigurationService {

    private final DataFileSyncConfigurationRepository repository;

    @Override
    public List<DataFileSyncConfiguration> findAll() {
        return repository.findAll();
    }

    @Override
    public Optional<DataFileSyncConfiguration> findById(Long id) {
        return repository.findById(id);
    }

    @Override
    public DataFileSyncConfiguration addConfiguration(DataFileSyncConfiguration configuration) {
        return repository.save(configuration);
    }

    @Override
    public DataFileSyncConfiguration updateConfiguration(Long id, DataFileSyncConfiguration configuration) {
        // An unknown id throws a message-less RuntimeException before anything is written.
        DataFileSyncConfiguration updatedConfig = findById(id)
                .orElseThrow(RuntimeException::new);
        // Only name, table name, columns, criteria and last modification are copied; any id
        // carried by the payload is ignored.
        updatedConfig.setName(configuration.getName());
        updatedConfig.setTableName(configuration.getTableName());
        updatedConfig.setColumns(configuration.getColumns());
        updatedConfig.setCriteria(configuration.getCriteria());
        updatedConfig.setLastModification(configuration.getLastModification());
        return repository.update(updatedConfig);
    }

    @Override
    public void deleteConfiguration(Long id) {
        repository.delete(id);
    }
}
