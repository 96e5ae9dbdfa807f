/*
 * JPA entity stored in pm_elastic_indexing_req, one row per queued indexing request naming a
 * process and activity, a delete flag, timestamps, queue visibility, an error mark and a priority.
 * Lombok supplies accessors, a builder and both constructors.
 */
package com.valdador.pwfl.elastic;

import com.valdador.pwfl.workflow.indexer.ElasticIndexingPriority;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.util.Date;

@Getter
@Setter
@Entity
@Table(name = "pm_elastic_indexing_req")
@Builder
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class ElasticIndexingRequest {

    /**
     * Used both as the generator's name and as the database sequence name, so the two must stay
     * equal.
     */
    private final static String SEQ = "pm_elastic_missing_docs_id_seq";

    @Id
    @Column(nullable = false)
    @GeneratedValue(strategy = GenerationType.AUTO, generator = SEQ)
    @SequenceGenerator(name = SEQ, sequenceName = SEQ)
    private Long id;

    @Column
    private String processId;

    @Column
    private String activityId;

    @Column
    private boolean toDelete;

    /**
     * Without Builder.Default the builder would ignore this initializer and leave addedAt null;
     * with it, built and no-arg instances get the creation time.
     */
    @Builder.Default
    @Column
    @Temporal(TemporalType.TIMESTAMP)
    private Date addedAt = new Date();

    @Column
    @Temporal(TemporalType.TIMESTAMP)
    private Date indexedAt;

    @Column
    private boolean visibleToQueue;

    @Builder.Default
    @Column
    private boolean markedAsError = false;

    /**
     * Defaults to NORMAL's integer code; being an Integer, it can still be set to null explicitly.
     */
    @Builder.Default
    @Column
    private Integer priority = ElasticIndexingPriority.NORMAL.getPriority();

}
