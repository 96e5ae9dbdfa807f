package com.valdador.pwfl.util;

import com.valdador.pwfl.util.exception.ServiceException;

import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs code that may throw checked exceptions from places that take none.
 */
public class Exceptions {

	private static final Logger log = LoggerFactory.getLogger(Exceptions.class);

	@FunctionalInterface
	public interface ThrowingRunnable {
		void run() throws Exception;
	}

	@FunctionalInterface
	public interface ThrowingSupplier<T> {
		T get() throws Exception;
	}

	/**
	 * Runs the code; a failure is logged. Tells whether it ran without one.
	 */
	public static boolean safe(ThrowingRunnable runnable) {
		try {
			runnable.run();
			return true;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return false;
		}
	}

	/**
	 * The supplier's value, or the fallback's where it fails; the failure is logged.
	 */
	public static <T> T safe(ThrowingSupplier<T> supplier, Supplier<T> fallback) {
		try {
			return supplier.get();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return fallback.get();
		}
	}

	/**
	 * The supplier's value, or the fallback's where it fails, with nothing logged.
	 */
	public static <T> T silent(ThrowingSupplier<T> supplier, Supplier<T> fallback) {
		try {
			return supplier.get();
		} catch (Exception e) {
			return fallback.get();
		}
	}

	/**
	 * The supplier's value; a checked exception leaves as it is, undeclared.
	 */
	public static <T> T sneakyThrows(ThrowingSupplier<T> supplier) {
		try {
			return supplier.get();
		} catch (Exception e) {
			throw Exceptions.<RuntimeException>sneaky(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static <E extends Exception> E sneaky(Exception e) throws E {
		throw (E) e;
	}

	/**
	 * Runs the code; a checked exception is rethrown as a ServiceException.
	 */
	public static void rethrow(ThrowingRunnable runnable) {
		try {
			runnable.run();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new ServiceException(e);
		}
	}

	/** Runs the code; a checked exception is rethrown as the exception that the wrapper makes of it. */
	public static void rethrow(ThrowingRunnable runnable, Function<Exception, ? extends RuntimeException> wrapper) {
		try {
			runnable.run();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw wrapper.apply(e);
		}
	}
}
