/*
 * Immutable holder for the id of the variable behind a table column.
 */
package com.valdador.pwfl.xpdl.internal.dto.xpdltable;

import lombok.Value;

@Value
public class XpdlTableColumnDto {
    private String varId;
}
