package com.valdador.pwfl.workflow.process.internal.exception;

/**
 * Occurs when someone trying to accept suspended activity.
 *
 */
public class ActivitySuspended extends RuntimeException {}
