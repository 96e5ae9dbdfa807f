/*
 * Holds the two attachment search values and copies them deeply, so a clone can be edited without
 * changing the original's nested value objects.
 */
package com.valdador.pwfl.web.search.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@Data
@Builder
@AllArgsConstructor
public class ExtrasSearchModelDto implements Serializable, Cloneable {

	private ValueSearchModelDto showAttachedDocuments;
	private ValueSearchModelDto allowAttachDocuments;

	/**
	 * Only this constructor fills both fields. The builder goes through the all-args constructor,
	 * so any field it is not given stays null.
	 */
	public ExtrasSearchModelDto() {
		this.showAttachedDocuments = new ValueSearchModelDto();
		this.allowAttachDocuments = new ValueSearchModelDto();
	}

	@Override
	protected ExtrasSearchModelDto clone() throws CloneNotSupportedException {
		// super.clone copies references only, so the next two lines swap in separate copies of
		// each nested value.
		ExtrasSearchModelDto cloned = (ExtrasSearchModelDto) super.clone();
		cloned.setShowAttachedDocuments(this.showAttachedDocuments.clone());
		cloned.setAllowAttachDocuments(this.allowAttachDocuments.clone());
		return cloned;
	}
}
