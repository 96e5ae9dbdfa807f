/*
 * Spring-managed transactional store that maps DataFileSyncConfiguration values to and from
 * DataFileSyncConfigurationEntity rows on the current Hibernate session. fill flattens the column
 * list into two parallel comma-joined strings, one of names and one of database types, and the
 * criteria into a third. toConfiguration splits them back and pairs names with types by position.
 * Every public method runs in a transaction from the class-level annotation, so getCurrentSession
 * finds a bound session.
 */
package com.valdador.pwfl.plannedtask.datafilesync;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores the configurations in pm_cuf_listconf: the column names, their types and the criteria
 * each as one comma-separated text.
 */
@Repository
@Transactional
class DataFileSyncConfigurationRepository {

    /**
     * Values are not escaped, so a name or criterion that contains a comma comes back as two
     * elements when read.
     */
    private static final String SEPARATOR = ",";

    @Autowired
    private SessionFactory sessionFactory;

    public List<DataFileSyncConfiguration> findAll() {
        return session().createQuery("from DataFileSyncConfigurationEntity order by id", DataFileSyncConfigurationEntity.class)
                .list().stream().map(DataFileSyncConfigurationRepository::toConfiguration).toList();
    }

    public Optional<DataFileSyncConfiguration> findById(Long id) {
        // Empty when no row has this id.
        return Optional.ofNullable(session().get(DataFileSyncConfigurationEntity.class, id)).map(DataFileSyncConfigurationRepository::toConfiguration);
    }

    public DataFileSyncConfiguration save(DataFileSyncConfiguration configuration) {
        DataFileSyncConfigurationEntity entity = new DataFileSyncConfigurationEntity();
        fill(entity, configuration);
        // save assigns the generated id to the entity, so the returned configuration carries it.
        session().save(entity);
        return toConfiguration(entity);
    }

    public DataFileSyncConfiguration update(DataFileSyncConfiguration configuration) {
        // There is no save call because the loaded entity is managed and fill's changes are
        // flushed at commit. An unknown id gives null here, and fill then fails with
        // NullPointerException.
        DataFileSyncConfigurationEntity entity = session().get(DataFileSyncConfigurationEntity.class, configuration.getId());
        fill(entity, configuration);
        return toConfiguration(entity);
    }

    public void delete(Long id) {
        DataFileSyncConfigurationEntity entity = session().get(DataFileSyncConfigurationEntity.class, id);
        // Deleting an id that has no row does nothing.
        if (entity != null) {
            session().delete(entity);
        }
    }

    private Session session() {
        return sessionFactory.getCurrentSession();
    }

    private static void fill(DataFileSyncConfigurationEntity entity, DataFileSyncConfiguration configuration) {
        entity.setListName(configuration.getName());
        entity.setTableName(configuration.getTableName());
        entity.setColumns(String.join(SEPARATOR, configuration.getColumns().stream().map(ColumnDefinition::getName).toList()));
        entity.setColumnsTypes(String.join(SEPARATOR, configuration.getColumns().stream().map(column -> column.getType().getDatabaseType()).toList()));
        // Null criteria stay null in the row and are read back as an empty list.
        entity.setCriteria(configuration.getCriteria() == null ? null : String.join(SEPARATOR, configuration.getCriteria()));
        entity.setLastModification(configuration.getLastModification());
    }

    private static DataFileSyncConfiguration toConfiguration(DataFileSyncConfigurationEntity entity) {
        List<String> names = split(entity.getColumns());
        List<String> types = split(entity.getColumnsTypes());
        List<ColumnDefinition> columns = new ArrayList<>();
        for (int i = 0; i < names.size(); i++) {
            // When there are fewer types than names, the extra names get a null type text, e.g.
            // names a,b,c with types x,y pass null for c.
            columns.add(new ColumnDefinition(names.get(i), ColumnType.getColumnType(i < types.size() ? types.get(i) : null)));
        }
        // A null lastModification becomes 0.
        return DataFileSyncConfiguration.builder()
                .id(entity.getId())
                .name(entity.getListName())
                .tableName(entity.getTableName())
                .columns(columns)
                .criteria(split(entity.getCriteria()))
                .lastModification(entity.getLastModification() == null ? 0 : entity.getLastModification())
                .build();
    }

    private static List<String> split(String text) {
        // Null or empty text gives an empty mutable list instead of a list with one empty element.
        // String.split also drops trailing empty strings, so a,,b, gives three elements: a, an
        // empty one, and b.
        return text == null || text.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(text.split(SEPARATOR)));
    }
}
