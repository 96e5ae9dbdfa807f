/*
 * Holds, per thread, the query, the result and the column mappings of the data chooser query being
 * run. Code reached during that query can fetch them through current() without having them passed
 * along. activate stores a new context on the calling thread, replacing any earlier one.
 */
package com.valdador.pwfl.workflow.form.datachooser;

import com.valdador.pwfl.workflow.WorkflowContext;
import com.valdador.pwfl.workflow.component.ComponentQueryData;
import com.valdador.pwfl.workflow.form.datachooser.declaration.MappingDeclaration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lombok.Getter;

/**
 * The context of a data chooser's query, on the thread that runs it: the query, the result that the
 * chooser fills and the mappings of its columns.
 */
@Getter
public class DataChooserContext extends WorkflowContext {

	private static final ThreadLocal<DataChooserContext> CURRENT = new ThreadLocal<>();

	private final ComponentQueryData queryData;
	private final DataChooserResult result;
	private final List<MappingDeclaration> mappings;

	private DataChooserContext(String processId, String activityId, ComponentQueryData queryData, DataChooserResult result,
			Collection<MappingDeclaration> mappings) {
		super(processId, activityId);
		this.queryData = queryData;
		this.result = result;
		// The mappings are copied, so later changes to the caller's collection do not reach the
		// context. Null becomes an empty list.
		this.mappings = mappings == null ? List.of() : new ArrayList<>(mappings);
	}

	public static DataChooserContext activate(String processId, String activityId, ComponentQueryData queryData,
			DataChooserResult result, Collection<MappingDeclaration> mappings) {
		DataChooserContext context = new DataChooserContext(processId, activityId, queryData, result, mappings);
		CURRENT.set(context);
		return context;
	}

	/**
	 * Each activate should be paired with this call on the same thread, for instance in a finally
	 * block. Otherwise the context stays visible to later work that reuses the thread.
	 */
	public static void deactivate() {
		CURRENT.remove();
	}

	public static DataChooserContext current() {
		return current(CURRENT, DataChooserContext.class);
	}

	public static boolean isActive() {
		return CURRENT.get() != null;
	}
}
