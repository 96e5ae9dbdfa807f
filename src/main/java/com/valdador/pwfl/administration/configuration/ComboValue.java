/*
 * Holds one allowed value of a combo-box parameter; this side owns the parameterid column, and the
 * parameter saves and removes its values through its cascading list.
 */
package com.valdador.pwfl.administration.configuration;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One of the values that a combo box parameter may take.
 */
@Entity
@Table(name = "pm_systemparametercombovalue")
@SequenceGenerator(name = "pm_systemparametercombovalue_seq", sequenceName = "pm_systemparametercombovalue_seq")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ComboValue {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_systemparametercombovalue_seq")
    private Long id;

    /**
     * Not nullable, so a value must have its parameter set before it is flushed.
     */
    @ManyToOne
    @JoinColumn(name = "parameterid", nullable = false)
    private SystemParameter parameter;

    /**
     * May be null: the column has no not-null rule.
     */
    @Column(name = "combovalue")
    private String value;
}
