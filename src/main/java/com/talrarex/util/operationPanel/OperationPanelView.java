package com.talrarex.util.operationPanel;

import com.talrarex.database.UserSearchViewTable;
import com.talrarex.database.operationPanel.OperationPanelMethods;
import com.talrarex.database.operationPanel.OperationPanelParametersTable;
import com.talrarex.util.CoreTools;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

/**
 * An element of an operation panel as the panel's pages show it: the element's own name and the
 * name of the saved view that its parameter names (the parameter itself where it names none).
 */
public class OperationPanelView {

	private final Long id;
	private String name;
	private String elementViewName;

	private OperationPanelView(OperationPanelParametersTable parameters) {
		this.id = parameters.getId();
		this.name = parameters.getName();
		UserSearchViewTable view = CoreTools.isParseableToType(parameters.getParams(), Long.class)
				? CoreTools.getUserSearchView(parameters.getParams()) : null;
		this.elementViewName = view != null ? view.getViewName() : parameters.getParams();
	}

	/**
	 * The elements of the panel with the given id, by position; none where the id is not a number.
	 */
	public static ArrayList<OperationPanelView> GetAllOperationPanelView(HttpServletRequest request, String panelId) {
		ArrayList<OperationPanelView> views = new ArrayList<>();
		if (CoreTools.isParseableToType(panelId, Long.class)) {
			for (OperationPanelParametersTable parameters : OperationPanelMethods.getAllOperationPanelParameters(Long.valueOf(panelId))) {
				views.add(new OperationPanelView(parameters));
			}
		}
		return views;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getElementViewName() {
		return elementViewName;
	}

	public void setElementViewName(String elementViewName) {
		this.elementViewName = elementViewName;
	}
}
