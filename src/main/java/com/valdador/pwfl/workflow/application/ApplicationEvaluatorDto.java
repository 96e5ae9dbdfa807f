/*
 * Result of one application evaluation, holding the resolved input parameters, which are null when
 * the application did not run.
 */
package com.valdador.pwfl.workflow.application;

import com.valdador.pwfl.component.Parameters;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@Builder
public class ApplicationEvaluatorDto {

    private Parameters resolvedInputParameters;
}
