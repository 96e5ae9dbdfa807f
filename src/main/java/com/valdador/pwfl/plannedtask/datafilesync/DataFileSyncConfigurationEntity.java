/*
 * JPA entity for the pm_cuf_listconf table. It stores a sync configuration in flat form, with
 * column names, column types and criteria each held in a single string field. Its ids come from
 * the cuf_listconf_id_seq sequence.
 */
package com.valdador.pwfl.plannedtask.datafilesync;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@Entity
@Table(name = "pm_cuf_listconf")
@SequenceGenerator(name = "cuf_listconf_id_seq", sequenceName = "cuf_listconf_id_seq")
public class DataFileSyncConfigurationEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "cuf_listconf_id_seq")
    private Long id;
    private String listName;
    private String columns;
    private String columnsTypes;
    private String tableName;
    private String criteria;
    /**
     * Boxed, so a stored row may hold null here, whereas DataFileSyncConfiguration uses a
     * primitive long.
     */
    private Long lastModification;
}
