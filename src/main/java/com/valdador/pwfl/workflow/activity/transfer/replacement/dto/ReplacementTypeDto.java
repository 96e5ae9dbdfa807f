/*
 * Wraps a ReplacementType for output as a value and text pair.
 */
package com.valdador.pwfl.workflow.activity.transfer.replacement.dto;

import com.valdador.pwfl.workflow.activity.transfer.replacement.domain.ReplacementType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ReplacementTypeDto {

    private String value;
    private String text;

    /**
     * Value is the constant name, e.g. "SELECTED", not the lowercase value field, and text stays
     * null unless set afterwards.
     */
    public static ReplacementTypeDto from(ReplacementType replacementType) {
        return ReplacementTypeDto.builder()
                .value(replacementType.name())
                .build();
    }

}
