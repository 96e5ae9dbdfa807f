/*
 * Data carrier for a view's search variable with its id, view id, name and translated name;
 * outside the package it can be created only through the builder.
 */
package com.talrarex.database;

import java.beans.ConstructorProperties;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE, onConstructor = @__(@ConstructorProperties(
        {"id", "viewId", "name", "translatedName"})))
public class AdvanceSearchVariableDto
{
    private Long id;
    private String viewId;
    private String name;
    private String translatedName;
}
