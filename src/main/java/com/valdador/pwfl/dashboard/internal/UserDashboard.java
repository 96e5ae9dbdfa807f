/*
 * Maps a user-owned dashboard to the pm_dashboard table and serves it through the Dashboard
 * interface. Mapping annotations sit on the getters, so persistence reads and writes through these
 * accessors, which is why color is stored as getColor's code string and parsed back in setColor.
 * Gadget, share and translation rows point back to this entity, and gadgets and shares are saved
 * and removed with it.
 */
package com.valdador.pwfl.dashboard.internal;

import com.valdador.plugin.dashboard.Dashboard;
import com.valdador.plugin.dashboard.Gadget;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.dashboard.internal.sharing.DashboardShare;
import com.valdador.pwfl.web.ui.DivanteColor;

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
import jakarta.persistence.OrderBy;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;
import jakarta.persistence.UniqueConstraint;

import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;
import org.springframework.util.Assert;

/**
 * Owner plus name is unique, so one user cannot hold two dashboards with the same name.
 */
@Entity
@Table(name = "pm_dashboard", uniqueConstraints = @UniqueConstraint(columnNames = { "owner_id", "name" }))
@SequenceGenerator(name = "dashboard", sequenceName = "pm_dashboard_id")
public class UserDashboard implements Dashboard {

    // Each string equals the property name of a child collection below, so renaming a getter means
    // changing the matching constant too.
    public static final String JOIN_GADGETS = "dashboardGadgets";
    public static final String JOIN_SHARES = "dashboardShares";
    public static final String JOIN_TRANSLATIONS = "translations";

    private Long id;

    private User owner;

    private String name;

    private String description;

    private Date creationDate;

    private Set<DashboardGadget> dashboardGadgets = new LinkedHashSet<DashboardGadget>();

    private Set<DashboardShare> dashboardShares = new HashSet<DashboardShare>();

    private String abbreviation;

    // Defaults to BLUE so the non-nullable color column has a value before setColor runs.
    private DivanteColor color = DivanteColor.BLUE;

    private List<UserDashboardTranslation> translations;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "dashboard")
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    // Deleting the owning user removes this dashboard through a database ON DELETE CASCADE rule.
    @ManyToOne
    @JoinColumn(name = "owner_id", nullable = false)
    @OnDelete(action = OnDeleteAction.CASCADE)
    public User getOwner() {
        return owner;
    }

    public void setOwner(User owner) {
        this.owner = owner;
    }

    @Override
    @Column(length = 100, nullable = false)
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Column(name = "created", nullable = false)
    @Temporal(TemporalType.TIMESTAMP)
    public Date getCreationDate() {
        // Returns a copy so callers cannot alter the stored timestamp.
        return creationDate != null ? new Date(creationDate.getTime()) : null;
    }

    public void setCreationDate(Date creationDate) {
        // Spring's Assert throws IllegalArgumentException on null, and a copy is stored.
        Assert.notNull(creationDate, "creation date must not be null");
        this.creationDate = new Date(creationDate.getTime());
    }

    // Gadgets removed from this set are deleted as orphans.
    @OneToMany(mappedBy = "dashboard", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("positionY ASC")
    @OnDelete(action = OnDeleteAction.CASCADE)
    public Set<DashboardGadget> getDashboardGadgets() {
        return dashboardGadgets;
    }

    public void setDashboardGadgets(Set<DashboardGadget> dashboardGadgets) {
        this.dashboardGadgets = dashboardGadgets;
    }

    @Override
    @Transient
    public Gadget[] getGadgets() {
        // Array order follows the set's iteration order, which is positionY ascending once loaded.
        return dashboardGadgets.toArray(new Gadget[dashboardGadgets.size()]);
    }

    @Override
    public DashboardGadget getGadget(Long id) {
        // Linear scan: an id not on this dashboard, including null, ends in
        // IllegalArgumentException and never in a null result.
        for (DashboardGadget gadget : dashboardGadgets) {
            if (gadget.getId().equals(id)) {
                return gadget;
            }
        }
        throw new IllegalArgumentException("Dashboard [" + this + "] does not contains gadget with id " + id);
    }

    // Shares load eagerly with the dashboard, unlike gadgets and translations.
    @OneToMany(mappedBy = "dashboard", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    @OnDelete(action = OnDeleteAction.CASCADE)
    public Set<DashboardShare> getDashboardShares() {
        return dashboardShares;
    }

    @Column(name = "abbreviation")
    public String getAbbreviation() {
        return abbreviation;
    }

    public void setAbbreviation(String abbreviation) {
        this.abbreviation = abbreviation;
    }

    public void setDashboardShares(Set<DashboardShare> dashboardShares) {
        this.dashboardShares = dashboardShares;
    }

    @Column(name = "color", nullable = false)
    public String getColor() {
        return this.color.getCode();
    }

    public void setColor(String color) {
        // A value that fromCode rejects is retried as a constant name with valueOf, whose own
        // exception propagates if that fails too.
        try {
            this.color = DivanteColor.fromCode(color);
        } catch (IllegalArgumentException e) {
            this.color = DivanteColor.valueOf(color);
        }
    }

    // Translations are deleted with the dashboard but are not orphan-removed when dropped from the
    // list.
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "translatedEntity", cascade = CascadeType.REMOVE)
    public List<UserDashboardTranslation> getTranslations() {
        return translations;
    }

    public void setTranslations(List<UserDashboardTranslation> translations) {
        this.translations = translations;
    }

    @Override
    public String toString() {
        // Requires a non-null owner, and the result also appears in getGadget's error message.
        return name + " (" + owner.getUserName() + ")";
    }
}
