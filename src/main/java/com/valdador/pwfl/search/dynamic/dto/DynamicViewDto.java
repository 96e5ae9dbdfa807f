/*
 * Mutable holder pairing a process type and search view type with a view id and name; Lombok
 * supplies accessors, both constructors and a builder, and ConstructorProperties names the
 * all-args parameters in field order.
 */
package com.valdador.pwfl.search.dynamic.dto;

import com.valdador.pwfl.search.dynamic.ProcessSearchViewType;
import com.valdador.pwfl.workflow.process.ProcessType;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"processType", "processSearchViewType", "viewId", "viewName"})))
@NoArgsConstructor
@Builder
public class DynamicViewDto {
    private ProcessType processType;
    private ProcessSearchViewType processSearchViewType;
    private String viewId;
    private String viewName;
}
