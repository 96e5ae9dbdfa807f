/*
 * Groups system parameters under a unique, non-null key, with its id drawn from its own database
 * sequence.
 */
package com.valdador.pwfl.administration.configuration;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A category of system parameters.
 */
@Entity
@Table(name = "pm_systemparametercategory")
@SequenceGenerator(name = "pm_systemparametercategory_seq", sequenceName = "pm_systemparametercategory_seq")
@Getter
@Setter
@NoArgsConstructor
public class Category {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_systemparametercategory_seq")
    private Long id;

    @Column(name = "categorykey", nullable = false, unique = true)
    private String key;

    /**
     * Mapped by the parameter's category field, so the foreign key is written from the parameter
     * side; adding a parameter only to this list stores no link.
     */
    @OneToMany(mappedBy = "category")
    private List<SystemParameter> systemParameters = new ArrayList<>();

    /**
     * Leaves id null for the sequence and the parameter list empty.
     */
    public Category(String key) {
        this.key = key;
    }
}
