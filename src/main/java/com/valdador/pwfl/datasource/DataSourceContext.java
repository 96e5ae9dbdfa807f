package com.valdador.pwfl.datasource;

/**
 * The context in which a data source's instance is made, on the thread that makes it: the operation
 * that its declaration names. A data source's method takes it as a parameter.
 */
public class DataSourceContext {

	private static final ThreadLocal<DataSourceContext> CURRENT = new ThreadLocal<>();

	private final DataSourceOperation operation;

	private DataSourceContext(DataSourceOperation operation) {
		this.operation = operation;
	}

	public static DataSourceContext activate(DataSourceOperation operation) {
		DataSourceContext context = new DataSourceContext(operation);
		CURRENT.set(context);
		return context;
	}

	public static void deactivate() {
		CURRENT.remove();
	}

	public static DataSourceContext current() {
		return CURRENT.get();
	}

	public DataSourceOperation getOperation() {
		return operation;
	}
}
