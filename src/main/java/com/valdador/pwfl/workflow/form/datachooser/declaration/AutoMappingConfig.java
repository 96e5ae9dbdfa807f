package com.valdador.pwfl.workflow.form.datachooser.declaration;

import lombok.Getter;
import lombok.Setter;

/**
 * How a data chooser fills its mapped variables by itself (off unless declared): whether it does, from
 * the rows that contain the typed value only, from a single row only, whether the mapped variables
 * are cleared first and whether the mapped variables' own choosers are left alone.
 */
@Getter
@Setter
public class AutoMappingConfig {

	private boolean active;

	private boolean filterValue;

	private boolean onlyUnique;

	private boolean clearMapped;

	private boolean suspendChildrenPropagation;
}
