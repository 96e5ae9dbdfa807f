package com.talrarex.database.scheduledTasks;

import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Function;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.joda.time.DateTime;

/**
 * Zbiera różne jednostki miary okresu w jednym miejscu
 *
 */
@AllArgsConstructor
public enum PeriodUnit {

	/**
	 * Months and years are estimated as a fixed 30 and 365 days. Example:
	 * MONTHS.estimateMilliseconds(2) = 30 × 172,800,000 = 5,184,000,000 ms.
	 */
	MINUTES("minute", DateTime::plusMinutes, TimeUnit.MINUTES::toMillis), HOURS("hour", DateTime::plusHours,
			TimeUnit.HOURS::toMillis), DAYS("day", DateTime::plusDays,
					TimeUnit.DAYS::toMillis), MONTHS("month", DateTime::plusMonths,
							i -> 30L * TimeUnit.DAYS.toMillis(i)), YEARS("year", DateTime::plusYears,
							i -> 365L * TimeUnit.DAYS.toMillis(i));

	/**
	 * klucz w pliku audytu
	 */
	@Getter
	private final String auditKey;
	/**
	 * Funkcja dodająca okres do daty
	 */
	private final BiFunction<DateTime, Integer, DateTime> adder;

	/**
	 * Funkcja do przybliżonego oszacowania ilości milisekund danego periodu.
	 */
	private final Function<Long, Long> millisecondsEstimator;

	public DateTime addPeriod(DateTime next, long period) {
		// The Joda plus methods take an int, so a period outside the int range throws
		// ArithmeticException.
		return adder.apply(next, Math.toIntExact(period));
	}

	public long estimateMilliseconds(long periodValue) {
		return millisecondsEstimator.apply(periodValue);
	}
}
