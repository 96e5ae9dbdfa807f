package com.valdador.pwfl.administration.system;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One value of a combo box parameter as the configuration page edits it (a new value has no id).
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ComboValueDto {

    private Long id;

    private String value;
}
