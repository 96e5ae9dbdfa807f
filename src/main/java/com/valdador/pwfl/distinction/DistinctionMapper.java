/*
 * Maps a Distinction domain object onto a VariableDistinguishTable row for storage by unwrapping
 * each value record into its raw field.
 */
package com.valdador.pwfl.distinction;

import com.valdador.pwfl.distinction.domain.Distinction;

import java.util.Optional;

import org.springframework.stereotype.Component;

/**
 * Turns a distinction into the row that stores it.
 */
@Component
class DistinctionMapper {

    /**
     * Variable and view ids are unwrapped without a null check, so a distinction lacking either
     * fails here with a NullPointerException. Value, colours and icon are optional and become null
     * columns. View 42 is written as the text "42".
     */
    VariableDistinguishTable toEntity(Distinction distinction) {
        return VariableDistinguishTable.builder()
                .variableId(distinction.getVariableId().id())
                .viewId(String.valueOf(distinction.getViewId().id()))
                .variableValue(Optional.ofNullable(distinction.getVariableValue()).map(value -> value.value()).orElse(null))
                .variableViewType(distinction.getVariableViewType())
                .variableFormat(distinction.getVariableFormat())
                .color(Optional.ofNullable(distinction.getColor()).map(color -> color.color()).orElse(null))
                .backgroundColor(Optional.ofNullable(distinction.getBackgroundColor()).map(color -> color.color()).orElse(null))
                .icon(Optional.ofNullable(distinction.getDistinctionIcon()).map(icon -> icon.icon()).orElse(null))
                .build();
    }
}
