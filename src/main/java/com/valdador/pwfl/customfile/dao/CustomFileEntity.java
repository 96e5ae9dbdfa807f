/*
 * JPA mapping of the pm_customfile table, which holds custom file metadata, with ids drawn from
 * the pm_customfile_seq sequence.
 */
package com.valdador.pwfl.customfile.dao;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "pm_customfile")
@Setter
@Getter
@NoArgsConstructor
@SequenceGenerator(name="pm_customfile_seq", sequenceName = "pm_customfile_seq")
public class CustomFileEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_customfile_seq")
    private Long id;

    @Column
    private String physicalFileName = UUID.randomUUID().toString();

    @Column
    private String fileName;

    /**
     * Defaults to the moment the instance is constructed.
     */
    @Column
    private Date creationDate = new Date();

    public CustomFileEntity(String fileName){
        this.fileName = fileName;
    }
}
