/*
 * Plain holder for one last-activity entry, a name and a date, with Lombok-generated builder,
 * accessors and constructors.
 */
package com.valdador.pwfl.dashboard.internal.gadget.lastActivity;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class LastActivityDto {

	private String name;
	private Date date;
}
