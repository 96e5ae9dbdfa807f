package com.talrarex.util.extension.P0031.inoutMail.externalTable;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A row of the mail's category table: for a category of incoming and outgoing mail, whether it is
 * scanned and archived, its classification, year and destruction, as CategoryTableMethods reads them.
 */
@Entity
@Table(name = "pm_cust_zlomrex_category")
@Getter
@Setter
@NoArgsConstructor
public class CategoryTable {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private String category;

	private String scan;

	private String archive;

	private String classification;

	private String year;

	private String destroy;
}
