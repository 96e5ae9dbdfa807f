/*
 * Holds one task-method argument's position and type name, which are used to resolve the method's
 * parameter classes.
 */
package com.valdador.pwfl.administration.scheduledtask.service;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"position", "type"})))
public class ScheduledTaskMethodParameter {
	private Integer position;
	private String type;
}
