package com.valdador.pwfl.web.dto.activity;

import lombok.Getter;
import lombok.Setter;

/**
 * An activity that a client accepts: its values and the action (button) that accepts it.
 */
@Getter
@Setter
public class AcceptActivityDto extends ActivityContextDto {

	private String actionName;
}
