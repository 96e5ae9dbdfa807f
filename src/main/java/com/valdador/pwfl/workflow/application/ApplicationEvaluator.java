/*
 * Contract for evaluating a declared application against an activity's variables and returning
 * what the evaluation resolved.
 */
package com.valdador.pwfl.workflow.application;

import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.application.declaration.ApplicationDeclaration;

public interface ApplicationEvaluator {

    ApplicationEvaluatorDto call(ApplicationDeclaration application, ActivityContextMap activityContextMap);
}
