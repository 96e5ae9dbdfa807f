/*
 * JPA mapping of a user's saved value for one named property of a system gadget, identified by
 * user, system gadget id and property name. After construction, only the value can change, through
 * its setter. Ids come from the pm_dashboard_sysgadgetprop_id sequence.
 */
package com.valdador.pwfl.dashboard.internal;

import com.valdador.pwfl.administration.user.User;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Entity model class for system gadget property, that can be changed by user
 */
@Entity
@Table(name = "pm_dashboard_systemgadgetprop")
@NoArgsConstructor
@SequenceGenerator(name = "system_gadget_property", sequenceName = "pm_dashboard_sysgadgetprop_id")
public class SystemDashboardGadgetProperty {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "system_gadget_property")
    private Long id;

    @ManyToOne
    @JoinColumn(name = "user_id", nullable = false)
    private User user;
    /**
     * Stores the system gadget's string id as a plain column rather than as a relation.
     */
    @Column(name = "system_gadget_id", nullable = false)
    private String systemGadgetId;

    /**
     * Property names are limited to 100 characters by the column definition.
     */
    @Column(length = 100)
    private String name;
    /**
     * Values are limited to 4000 characters by the column definition.
     */
    @Column(length = 4000)
    @Setter
    private String value;

    /**
     * Builds a row for a property the user has not saved before; the id stays null until the
     * persistence provider assigns one from the sequence.
     */
    public SystemDashboardGadgetProperty(User user, String systemGadgetId, String name, String value) {
        this.user = user;
        this.systemGadgetId = systemGadgetId;
        this.name = name;
        this.value = value;
    }

    public Long getId() {
        return this.id;
    }

    public User getUser() {
        return this.user;
    }

    public String getSystemGadgetId() {
        return this.systemGadgetId;
    }

    public String getName() {
        return this.name;
    }

    public String getValue() {
        return this.value;
    }
}
