package com.valdador.pwfl.datasource.dao;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A group of data source declarations; it goes when its last declaration leaves it.
 */
@Entity
@Table(name = "pm_datasource_category")
@Getter
@Setter
public class DataSourceCategory {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	private String name;
	@OneToMany(mappedBy = "category")
	private List<DataSourceDeclaration> dataSourceDeclarations = new ArrayList<>();
}
