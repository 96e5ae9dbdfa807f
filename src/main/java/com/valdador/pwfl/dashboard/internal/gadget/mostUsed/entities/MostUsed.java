/*
 * JPA entity for one row of pm_most_used, linking a user, an entry type and a parameter string to
 * a count. The unique constraint allows one row per user, type and param, so a second row for the
 * same triple fails on insert. Instances come from the no-argument constructor, the all-field
 * constructor, or the nested builder, which passes its fields straight to that constructor.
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
    name = "pm_most_used",
    uniqueConstraints = {@UniqueConstraint(
    name = "UNIQUE_MOST_USED",
    columnNames = {"userid", "type", "param"}
)}
)
@SequenceGenerator(
    name = "pm_most_used_id_seq",
    sequenceName = "pm_most_used_id_seq"
)
public class MostUsed {
    // Left null on new objects; the pm_most_used_id_seq generator assigns it on save.
    @Id
    @GeneratedValue(
        strategy = GenerationType.AUTO,
        generator = "pm_most_used_id_seq"
    )
    private Long id;
    private String userId;
    // Stored as the constant's name, so renaming a MostUsedType constant stops existing rows from
    // mapping back to it.
    @Enumerated(EnumType.STRING)
    private MostUsedType type;
    private String param;
    // Boxed, so it is null unless set; the entity itself never changes it.
    private Long count;

    public MostUsed() {
    }

    public static MostUsed.MostUsedBuilder builder() {
        return new MostUsed.MostUsedBuilder();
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

    public Long getCount() {
        return this.count;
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

    public void setCount(final Long count) {
        this.count = count;
    }

    // ConstructorProperties maps each parameter to its property name, in order, for tools that
    // create beans through this constructor.
    @ConstructorProperties({"id", "userId", "type", "param", "count"})
    public MostUsed(final Long id, final String userId, final MostUsedType type, final String param, final Long count) {
        this.id = id;
        this.userId = userId;
        this.type = type;
        this.param = param;
        this.count = count;
    }

    // Fields not set on the builder stay null in the built entity, so a build with only userId,
    // type and param gives an unsaved row with no count.
    public static class MostUsedBuilder {
        private Long id;
        private String userId;
        private MostUsedType type;
        private String param;
        private Long count;

        MostUsedBuilder() {
        }

        public MostUsed.MostUsedBuilder id(final Long id) {
            this.id = id;
            return this;
        }

        public MostUsed.MostUsedBuilder userId(final String userId) {
            this.userId = userId;
            return this;
        }

        public MostUsed.MostUsedBuilder type(final MostUsedType type) {
            this.type = type;
            return this;
        }

        public MostUsed.MostUsedBuilder param(final String param) {
            this.param = param;
            return this;
        }

        public MostUsed.MostUsedBuilder count(final Long count) {
            this.count = count;
            return this;
        }

        public MostUsed build() {
            return new MostUsed(this.id, this.userId, this.type, this.param, this.count);
        }

        public String toString() {
            return "MostUsed.MostUsedBuilder(id=" + this.id + ", userId=" + this.userId + ", type=" + this.type + ", param=" + this.param + ", count=" + this.count + ")";
        }
    }
}
