/*
 * Stores one name and raw text value per row, tied to its gadget by gadget_id. Only the value can
 * change after construction.
 */
package com.valdador.pwfl.dashboard.internal;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The value that a user gave one property of a gadget on a dashboard.
 */
@Entity
@Table(name = "pm_dashboard_gadgetprop")
@SequenceGenerator(name = "dashboard_gadget_property", sequenceName = "pm_dashboard_gadgetprop_id")
@Getter
@NoArgsConstructor
public class DashboardGadgetProperty {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "dashboard_gadget_property")
    private Long id;

    /**
     * Owning side of DashboardGadget.getGadgetProperties, which maps by this field.
     */
    @ManyToOne
    @JoinColumn(name = "gadget_id", nullable = false)
    private DashboardGadget gadget;

    @Column(length = 100, nullable = false)
    private String name;

    @Setter
    @Column(length = 4000)
    private String value;

    /**
     * Does not add itself to the gadget's set; callers add it, and the cascade on that set saves
     * it.
     */
    public DashboardGadgetProperty(DashboardGadget gadget, String name, String value) {
        this.gadget = gadget;
        this.name = name;
        this.value = value;
    }
}
