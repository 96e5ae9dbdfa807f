/*
 * Maps one row of righttable, which holds whose right it is (resourceId with a group flag), its
 * level and its type, under a generated id. RightsManager queries and writes these rows through
 * Hibernate by these properties, and RightsManagerJdbc builds Right objects directly from the same
 * columns.
 */
package com.talrarex.database.authorization;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One node of a user's or group's tree of rights: a dotted, lower-case level (such as
 * "system.archive.docclasses.5.read") and its type, full (0) or partial (1).
 */
@Entity
@Table(name = "righttable")
@SequenceGenerator(name = "righttable_seq", sequenceName = "righttable_seq")
@Getter
@Setter
@NoArgsConstructor
public class Right {

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "righttable_seq")
	private Long id;

	@Column(name = "resourceid", nullable = false)
	private String resourceId;

	/**
	 * One resourceId can hold rights both as a user and as a group, so queries filter on this flag
	 * as well as on the id.
	 */
	@Column(name = "isgroup", nullable = false)
	private Boolean group;

	@Column(name = "rightlevel", nullable = false)
	private String level;

	@Column(name = "righttype", nullable = false)
	private Byte type;

	/**
	 * The arguments are primitives, so group and type are never null when built here, as the
	 * not-null columns require. The id stays unset until the row is saved or the caller sets it.
	 */
	public Right(String resourceId, boolean group, String level, byte type) {
		this.resourceId = resourceId;
		this.group = group;
		this.level = level;
		this.type = type;
	}
}
