/*
 * Maps one entry of a favourites set to the pm_favourites table, with ids drawn from its database
 * sequence. Equality and hashing compare content fields, so two objects describing the same entry
 * in the same set are interchangeable in collections.
 */
package com.valdador.pwfl.favourites;

import com.valdador.pwfl.favourites.support.model.DisplayNameMode;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@Entity
@Table(name = "pm_favourites")
@SequenceGenerator(name = "favourites_seq", sequenceName = "pm_favourites_id_seq")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FavouriteElement {

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "favourites_seq")
	private Long id;
	/**
	 * The owning set is required, and equality also relies on that set's own equals.
	 */
	@ManyToOne
	@JoinColumn(nullable = false)
	private FavouritesSet set;
	@Column(nullable = false)
	private String name;
	@Column(nullable = false)
	private String type;
	private String parameter;
	/**
	 * Primitive booleans default to false when the builder leaves them unset.
	 */
	private boolean counted;
	@Column(name = "display_name_mode")
	@Enumerated(EnumType.STRING)
	private DisplayNameMode displayNameMode;
	@Column(nullable = false)
	private Integer position;
	private boolean newWindow;

	// The generated id is left out so that transient and persisted copies compare equal
	@Override
	public boolean equals(Object obj) {
		// A null or any other type falls through to false.
		if (obj instanceof FavouriteElement that) {
			return new EqualsBuilder().append(name, that.name).append(set, that.set).append(type, that.type)
					.append(parameter, that.parameter).append(position, that.position).append(counted, that.counted)
					.append(displayNameMode, that.displayNameMode).append(newWindow, that.newWindow).isEquals();
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Hashes exactly the fields that equals compares, so equal entries hash alike. Changing
		// any of them through a setter while the entry sits in a hash set makes it impossible to
		// find.
		return new HashCodeBuilder().append(name).append(set).append(type).append(parameter).append(position)
				.append(counted).append(displayNameMode).append(newWindow).toHashCode();
	}

}
