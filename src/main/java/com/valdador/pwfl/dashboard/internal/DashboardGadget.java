/*
 * Persists one placed gadget as a pm_dashboard_gadget row: its dashboard, the gadget key, an
 * embedded layout and the property values the user set. Mapping is on the getters, since @Id sits
 * on getId. The definition behind the key is not stored, so AbstractGadget.initialize must be
 * given it. That call runs processProperty to lay the stored values over the definition's
 * defaults, so the property rows must be loaded or added before it.
 */
package com.valdador.pwfl.dashboard.internal;

import com.valdador.plugin.dashboard.gadget.Layout;
import com.valdador.plugin.dashboard.gadget.Property;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.util.HashSet;
import java.util.Set;

/**
 * A gadget that a user put on a dashboard, with the values that the user gave its properties.
 */
@Entity
@Table(name = "pm_dashboard_gadget")
@SequenceGenerator(name = "dashboard_gadget", sequenceName = "pm_dashboard_gadget_id")
public class DashboardGadget extends AbstractGadget {

    private Long id;

    private UserDashboard dashboard;

    private String key;

    /**
     * Default layout for the no-argument constructor; the other constructor replaces it.
     */
    private Layout layout = new Layout();

    private Set<DashboardGadgetProperty> gadgetProperties = new HashSet<>();

    public DashboardGadget() {
    }

    public DashboardGadget(UserDashboard dashboard, String key, Layout layout) {
        this.dashboard = dashboard;
        this.key = key;
        this.layout = layout;
    }

    @Override
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "dashboard_gadget")
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    @ManyToOne
    @JoinColumn(name = "dashboard_id", nullable = false)
    public UserDashboard getDashboard() {
        return dashboard;
    }

    public void setDashboard(UserDashboard dashboard) {
        this.dashboard = dashboard;
    }

    @Override
    @Column(name = "gadget_key", nullable = false)
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    @Embedded
    public Layout getLayout() {
        return layout;
    }

    public void setLayout(Layout layout) {
        this.layout = layout;
    }

    /**
     * Cascade and orphan removal make this set own its rows: removing an entry deletes its row,
     * and saving the gadget saves new ones.
     */
    @OneToMany(mappedBy = "gadget", cascade = CascadeType.ALL, orphanRemoval = true)
    public Set<DashboardGadgetProperty> getGadgetProperties() {
        return gadgetProperties;
    }

    public void setGadgetProperties(Set<DashboardGadgetProperty> gadgetProperties) {
        this.gadgetProperties = gadgetProperties;
    }

    /**
     * A property that the user set takes the stored value over the definition's default.
     */
    @Override
    protected void processProperty(Property<?> property) {
        // Every stored row is checked, so if two rows share a name, whichever the HashSet yields
        // last wins.
        for (DashboardGadgetProperty stored : gadgetProperties) {
            if (stored.getName().equals(property.getName())) {
                property.setRawValue(stored.getValue());
            }
        }
    }

    @Override
    @Transient
    public boolean isAvailable() {
        return super.isAvailable();
    }
}
