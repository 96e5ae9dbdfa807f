/*
 * Plain bean that Specifikation_ver_ouManager stores and loads through Hibernate. It holds an id,
 * a specification type, an organisational unit and a sequence, and the manager's list queries sort
 * by the sequence.
 */
package com.talrarex.util.extension.Specification_ou;

public class Specification_ver_ou {
	private Long 	id;
	private String 	type_of_specyfikation; // Zapis (tylko), Akceptacja (tylko), Weryfikacja + Akceptacja, 
	private String 	org_unit;
	private String  sequence; // kolejno zapisu/akc lub kolejność weryfikacji akc
	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getType_of_specyfikation() {
		return type_of_specyfikation;
	}
	public void setType_of_specyfikation(String typeOfSpecyfikation) {
		type_of_specyfikation = typeOfSpecyfikation;
	}
	public String getOrg_unit() {
		return org_unit;
	}
	public void setOrg_unit(String orgUnit) {
		org_unit = orgUnit;
	}
	public String getSequence() {
		return sequence;
	}
	public void setSequence(String sequence) {
		this.sequence = sequence;
	}
	
}
