/*
 * Holds one advanced-search variable row keyed by a view id, with its value pair, sort type,
 * position and flags kept as strings. A name starting with "extra-" marks an extra variable;
 * getExtraName strips that text, and withoutExtras drops such entries from an array of search
 * forms.
 */
package com.talrarex.database;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.talrarex.struts.form.AdvanceVariableForm;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@AllArgsConstructor
@NoArgsConstructor
public class AdvanceSearchVariableTable {

	@Getter @Setter private Long id;
	
	@Getter @Setter private String viewid;
	
	@Getter @Setter private String name;
	
	@Getter @Setter private String value;
	
	@Getter @Setter private String value2;
	
	@Getter @Setter private String sortType;
	
	@Getter @Setter private String position;
	
	@Getter @Setter private String active;
	
	@Getter @Setter private String uppercase;
	
	
	public AdvanceSearchVariableTable(String viewid,String name,String value,String value2,String sortType,String position,String active,String uppercase){
		this.viewid = viewid;
		this.name = name;
		this.value = value;
		this.value2 = value2;
		this.sortType = sortType;
		this.position = position;
		this.active = active;
		this.uppercase = uppercase;
	}
	
	/**
	 * replace removes every occurrence, not only the prefix; "extra-city" gives "city", and a null
	 * name throws.
	 */
	public String getExtraName() {
		return name.replace("extra-", "");
	}

	public boolean isExtra() {
		return isExtra(name);
	}

	/**
	 * Zwraca wejściową tablice filtrów bez "extra"
	 */
	public static AdvanceVariableForm[] withoutExtras(AdvanceVariableForm[] variables) {
		// Null entries and "extra-" entries are dropped, the rest keep their order, and empty
		// input gives an empty array.
		List<AdvanceVariableForm> withoutExts = Lists.newArrayList();

		for(AdvanceVariableForm variable : variables) {
			if(variable != null) {
				if(!isExtra(variable.getName())) {
					withoutExts.add(variable);
				}
			}
		}

		return Iterables.toArray(withoutExts, AdvanceVariableForm.class);
	}

	/**
	 * A null name counts as not extra, so forms without a name are kept.
	 */
	private static boolean isExtra(String variableName) {
		return variableName != null && variableName.startsWith("extra-");
	}
}
