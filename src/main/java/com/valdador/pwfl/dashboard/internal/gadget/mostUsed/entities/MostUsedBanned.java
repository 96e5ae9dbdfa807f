/*
 * JPA entity for pm_most_used_banned, recording that a given user, type and param triple is
 * banned. It mirrors MostUsed without a count, and its unique constraint on the same three columns
 * is what MostUsedBannedDao's exists check tests against. The nested builder collects fields and
 * hands them to the all-field constructor.
 */
package com.valdador.pwfl.dashboard.internal.gadget.mostUsed.entities;

import com.valdador.pwfl.dashboard.internal.gadget.mostUsed.enums.MostUsedType;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.beans.ConstructorProperties;

@Entity
@Table(
    name = "pm_most_used_banned",
    uniqueConstraints = {@UniqueConstraint(
    name = "UNIQUE_MOST_USED_BANNED",
    columnNames = {"userid", "type", "param"}
)}
)
@SequenceGenerator(
    name = "pm_most_used_banned_id_seq",
    sequenceName = "pm_most_used_banned_id_seq"
)
public class MostUsedBanned {
    // Null until the pm_most_used_banned_id_seq generator fills it on save; exists ignores it when
    // comparing.
    @Id
    @GeneratedValue(
        strategy = GenerationType.AUTO,
        generator = "pm_most_used_banned_id_seq"
    )
    private Long id;
    private String userId;
    // Persisted as the enum constant's name; the criteria in exists compares against this same
    // mapped value.
    @Enumerated(EnumType.STRING)
    private MostUsedType type;
    // Part of the unique triple, so two bans that differ only in param are separate rows.
    private String param;

    public MostUsedBanned() {
    }

    public static MostUsedBanned.MostUsedBannedBuilder builder() {
        return new MostUsedBanned.MostUsedBannedBuilder();
    }

    public Long getId() {
        return this.id;
    }

    public String getUserId() {
        return this.userId;
    }

    public MostUsedType getType() {
        return this.type;
    }

    public String getParam() {
        return this.param;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public void setUserId(final String userId) {
        this.userId = userId;
    }

    public void setType(final MostUsedType type) {
        this.type = type;
    }

    public void setParam(final String param) {
        this.param = param;
    }

    // Property names listed in parameter order let bean tools call this constructor by name.
    @ConstructorProperties({"id", "userId", "type", "param"})
    public MostUsedBanned(final Long id, final String userId, final MostUsedType type, final String param) {
        this.id = id;
        this.userId = userId;
        this.type = type;
        this.param = param;
    }

    // Unset builder fields stay null; a ban built without an id becomes a new row when saved.
    public static class MostUsedBannedBuilder {
        private Long id;
        private String userId;
        private MostUsedType type;
        private String param;

        MostUsedBannedBuilder() {
        }

        public MostUsedBanned.MostUsedBannedBuilder id(final Long id) {
            this.id = id;
            return this;
        }

        public MostUsedBanned.MostUsedBannedBuilder userId(final String userId) {
            this.userId = userId;
            return this;
        }

        public MostUsedBanned.MostUsedBannedBuilder type(final MostUsedType type) {
            this.type = type;
            return this;
        }

        public MostUsedBanned.MostUsedBannedBuilder param(final String param) {
            this.param = param;
            return this;
        }

        /**
         * Each call creates a new entity, so one builder can produce several separate copies.
         */
        public MostUsedBanned build() {
            return new MostUsedBanned(this.id, this.userId, this.type, this.param);
        }

        public String toString() {
            return "MostUsedBanned.MostUsedBannedBuilder(id=" + this.id + ", userId=" + this.userId + ", type=" + this.type + ", param=" + this.param + ")";
        }
    }
}
