/*
 * Maps the resource group table as a JPA entity that forms a tree: each group points to an
 * optional parent group, and lazily loaded inverse lists expose its child groups, its calendar
 * resources and its translations.
 */
package com.valdador.pwfl.calendar.resource.group;

import com.valdador.pwfl.calendar.resource.CalendarResourceEntity;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Entity
@Table(name = "pm_calendar_resource_group")
@SequenceGenerator(
        name = "pm_calendar_res_group_id_seq",
        sequenceName = "pm_calendar_res_group_id_seq"
)
public class CalendarResourceGroupEntity {

    public static final String JOIN_RESOURCES = "resources";

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_calendar_res_group_id_seq")
    private Long id;

    @Column(nullable = false)
    private String name;
    private String description;
    /**
     * Owning side of the tree link, stored in parent_resource_group_id; null makes the group a
     * top-level one.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "parent_resource_group_id")
    private CalendarResourceGroupEntity parentResourceGroup;
    /**
     * Inverse of parentResourceGroup, so a group is moved by setting the child's parent, not by
     * editing this list.
     */
    @OneToMany(mappedBy = "parentResourceGroup", fetch = FetchType.LAZY)
    private List<CalendarResourceGroupEntity> resourceGroups;
    @OneToMany(mappedBy = "resourceGroup", fetch = FetchType.LAZY)
    private List<CalendarResourceEntity> resources;
    /**
     * Cascade REMOVE deletes a group's translations together with the group.
     */
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "translatedEntity", cascade = CascadeType.REMOVE)
    private List<CalendarResourceGroupTranslation> translations;

    @Override
    public int hashCode() {
        // The hash depends only on id, so it changes once a new group is saved and gets its id.
        return Objects.hash(id);
    }
}
