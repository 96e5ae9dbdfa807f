package com.valdador.pwfl.transaction.support;

import java.time.Duration;

/**
 * Logs how long an engine transaction took.
 */
public interface SharkPerformanceLogger {

	void info(Duration duration, long sharkTransactionId);
}
