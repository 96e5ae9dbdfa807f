/*
 * A JPA entity over grouptable whose equality rests on its unique name, not on the generated id.
 * Its users set is the inverse side of the groups mapping in User, so membership is written from
 * the user's side.
 */
package com.valdador.pwfl.administration.user;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A group of users, as the workflow engine keeps it in grouptable.
 */
@Entity
@Table(name = "grouptable")
@SequenceGenerator(name = "grouptable_seq", sequenceName = "grouptable_seq")
@Getter
@Setter
@NoArgsConstructor
public class UserGroup {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "grouptable_seq")
    @Column(name = "objectid")
    private Long objectId;

    /**
     * The name lives in the groupid column, declared unique and not null; equals and hashCode
     * depend on it.
     */
    @Column(name = "groupid", nullable = false, unique = true)
    private String name;

    private String description;

    /**
     * mappedBy makes the groups field of User the owner of the join, so a user added only to this
     * set is not persisted.
     */
    @ManyToMany(mappedBy = "groups")
    private Set<User> users = new HashSet<>();

    public UserGroup(String name) {
        this.name = name;
    }

    /**
     * Groups are the same when their names are, whichever session loaded them.
     */
    @Override
    public boolean equals(Object other) {
        // Two groups with a null name are never equal unless they are the same object.
        return this == other || other instanceof UserGroup group && name != null && name.equals(group.getName());
    }

    @Override
    public int hashCode() {
        // Renaming a group that sits in a HashSet changes its hash, so a rename should happen
        // while it is outside such sets.
        return name == null ? 0 : name.hashCode();
    }
}
