/*
 * Read view of a stored mapping, built only through its builder or from, since the constructor is
 * package-private.
 */
package com.valdador.pwfl.workflow.activity.transfer.replacement.dto;

import com.valdador.pwfl.workflow.activity.transfer.replacement.domain.Replacement;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
public class ReadReplacementDto {

    private Long id;
    private String processDefId;
    private String variableId;
    private String variableName;
    private String type;

    /**
     * Copies the stored fields and turns the enum back into its constant name; variableName is
     * filled from the variable id, and a null type makes name() throw NullPointerException.
     */
    public static ReadReplacementDto from(Replacement replacement) {
        return ReadReplacementDto.builder()
                .id(replacement.getId())
                .processDefId(replacement.getProcessDefId())
                .variableId(replacement.getVariableId())
                .variableName(replacement.getVariableId())
                .type(replacement.getType().name())
                .build();
    }

}
