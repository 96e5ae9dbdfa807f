package com.talrarex.database.files;

/**
 * An archived file in the older document API: its id, its name on disk and the name it was
 * uploaded under.
 */
public class Files {

	private Long id;
	private String name;
	private String org_name;

	public Files(Long id, String name, String org_name) {
		this.id = id;
		this.name = name;
		this.org_name = org_name;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getOrg_name() {
		return org_name;
	}
}
