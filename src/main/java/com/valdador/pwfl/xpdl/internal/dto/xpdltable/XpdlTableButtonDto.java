/*
 * Immutable holder for the id of a button in an XPDL table.
 */
package com.valdador.pwfl.xpdl.internal.dto.xpdltable;

import lombok.Value;

@Value
public class XpdlTableButtonDto {
    private String buttonId;
}
