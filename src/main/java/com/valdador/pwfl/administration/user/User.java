/*
 * Maps a user to usertable, with the id in objectid, the login in userid, group membership through
 * usergrouptable, and the positions that name the user. Identity follows the login: equals and
 * hashCode use userName alone. As a result, users loaded by different sessions, or built from just
 * a login, match in sets. A new user starts inactive, and addGroup skips group names the user
 * already has.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.administration.structure.Position;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.OneToMany;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A user of the system: the row that the workflow engine keeps in usertable, with the flags and
 * the structure that the application adds to it.
 */
@Entity
@Table(name = "usertable")
@SequenceGenerator(name = "usertable_seq", sequenceName = "usertable_seq")
@Getter
@Setter
@NoArgsConstructor
public class User {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "usertable_seq")
    @Column(name = "objectid")
    private Long objectId;

    /**
     * The login, required and unique; equals and hashCode rest on it, so it must not change while
     * the user sits in a hash-based set.
     */
    @Column(name = "userid", nullable = false, unique = true)
    private String userName;

    @Column(name = "passwd")
    private String password;

    private String firstName;

    private String lastName;

    private String email;

    private String number;

    private String language;

    private Boolean active = false;

    private boolean anonymous;

    private boolean onlySsoLogin;

    private boolean waitingForPasswordAssign;

    @ManyToMany
    @JoinTable(name = "usergrouptable", joinColumns = @JoinColumn(name = "userid"),
            inverseJoinColumns = @JoinColumn(name = "groupid"))
    private Set<UserGroup> groups = new HashSet<>();

    /**
     * Position owns this link through its user field, so changing this set alone writes nothing to
     * the database.
     */
    @OneToMany(mappedBy = "user")
    private Set<Position> positions = new HashSet<>();

    public User(String userName) {
        this.userName = userName;
    }

    public User(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    /**
     * A wrapper, as its callers test it for null too; a new user starts inactive.
     */
    public Boolean isActive() {
        return active;
    }

    public String getFullName() {
        // A missing name becomes empty text, so a user with neither name gets a single space.
        return (firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName);
    }

    public void addGroup(String groupName) {
        // Compares by group name, so adding a name already present does nothing; a new name gets a
        // new UserGroup built from the name alone.
        if (groups.stream().noneMatch(g -> g.getName().equals(groupName))) {
            groups.add(new UserGroup(groupName));
        }
    }

    /**
     * Users are the same when their logins are, whichever session loaded them.
     */
    @Override
    public boolean equals(Object other) {
        // Two users with null logins are equal only when they are the same object.
        return this == other || other instanceof User user && userName != null && userName.equals(user.getUserName());
    }

    @Override
    public int hashCode() {
        // Returns 0 for a null login, consistent with equals treating such users as distinct.
        return userName == null ? 0 : userName.hashCode();
    }
}
