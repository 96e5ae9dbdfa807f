/*
 * JPA entity for the pm_calendar_resource_share table, with ids drawn from a database sequence.
 * Each row holds four many-to-one references, all optional by default: a user, a user group, a
 * calendar resource and a resource group. All four are fetched eagerly, so loading a share also
 * loads every linked row that is set.
 */
package com.valdador.pwfl.calendar.resource.share;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.calendar.resource.CalendarResourceEntity;
import com.valdador.pwfl.calendar.resource.group.CalendarResourceGroupEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The listed names must follow the field declaration order, which is the parameter order of the
 * generated constructor, so tools that bind properties by constructor name map each value to the
 * right field.
 */
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"id", "user", "group", "resource", "resourceGroup"})))
@NoArgsConstructor
@Getter
@Setter
@Builder
@Entity
@Table(name = "pm_calendar_resource_share")
@SequenceGenerator(name = "pm_user_cal_res_share_id_seq", sequenceName = "pm_user_cal_res_share_id_seq")
public class CalendarResourceShareEntity {
    // Filled from the named sequence when the entity is persisted; an entity built with the
    // builder or setters keeps a null id until then.
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_user_cal_res_share_id_seq")
    private Long id;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "user_id")
    private User user;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "group_id")
    private UserGroup group;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "resource_id")
    private CalendarResourceEntity resource;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "resource_group_id")
    private CalendarResourceGroupEntity resourceGroup;

}
