/*
 * JPA entity for pm_favourites_set: a named set owned by one user, with its elements loaded
 * eagerly and kept in position order. Saving, merging or deleting a set cascades to its elements.
 */
package com.valdador.pwfl.favourites;

import com.valdador.pwfl.administration.user.User;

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

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A user's named set of favourites, in their order.
 */
@Entity
@Table(name = "pm_favourites_set")
@SequenceGenerator(name = "favourites_set_seq", sequenceName = "pm_favourites_set_id_seq")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FavouritesSet {
    /**
     * Ids come from the pm_favourites_set_id_seq sequence through the generator declared on the
     * class.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "favourites_set_seq")
    private Long id;

    @Column(nullable = false)
    private String name;

    private String description;

    /**
     * Every set must have a user, which is loaded together with the set.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "user_id", nullable = false)
    private User user;

    /**
     * Builder.Default keeps the empty list when the builder is used, so createFavouritesSet yields
     * a set with no elements rather than a null list. Elements dropped from the list are deleted
     * as orphans.
     */
    @Builder.Default
    @OneToMany(mappedBy = "set", fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("position")
    private List<FavouriteElement> elements = new ArrayList<>();
}
