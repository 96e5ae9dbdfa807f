package com.valdador.pwfl.archive;

import com.talrarex.util.documents.DocumentEventTypes;
import com.talrarex.util.documents.handlers.DocumentHandlerTypes;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;

import lombok.Getter;
import lombok.Setter;

/**
 * An action that runs on an event (its event type) of a document class's documents: the handler to run, its value
 * (a process definition or a script class) and its second value (an index mapping).
 */
@Entity
@Table(name = "pm_docclass_action")
@Getter
@Setter
public class DocumentClassAction {

    private static final String SEQ = "pm_docclass_action_id_seq";

    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = SEQ)
    @SequenceGenerator(name = SEQ, sequenceName = SEQ, allocationSize = 1)
    private Long id;

    private String name;

    @Enumerated(EnumType.STRING)
    @Column(name = "event_type")
    private DocumentEventTypes eventType;

    @Enumerated(EnumType.STRING)
    @Column(name = "handler_type")
    private DocumentHandlerTypes handlerType;

    @Column(name = "action_value", length = 4000)
    private String value;

    @Column(name = "action_value2", length = 4000)
    private String value2;

    @Column(name = "include_closed")
    private Boolean includeClosed;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "docclassid")
    private DocumentClass documentClass;
}
