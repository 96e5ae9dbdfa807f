/*
 * Spring MVC controller that lists the form actions known to the component registry. It converts
 * each ActionDefinition to an ActionDefinitionDto and returns the result as the response body,
 * either as a flat list or grouped by category.
 */
package com.valdador.pwfl.workflow.form.action;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/workflow/form/actions")
public class ActionController {

    @Autowired
    private WorkflowComponentRegistry componentRegistry;
	
	@RequestMapping(method = RequestMethod.GET)
	@ResponseBody
	public List<ActionDefinitionDto> getActions() {
		List<ActionDefinitionDto> actions = Lists.newArrayList();
		for (ActionDefinition action: componentRegistry.getActions()) {
			actions.add(new ActionDefinitionDto(action));
		}
		return actions;
	}
	
	@RequestMapping(value="grouppedByCategories", method = RequestMethod.GET)
	@ResponseBody
	public Map<String, Collection<ActionDefinitionDto>> getActionsGrouppedByCategories() {
		Multimap<String, ActionDefinitionDto> actionsByCategories = ArrayListMultimap.create();
		for (ActionDefinition action: componentRegistry.getActions()) {
			ActionDefinitionDto snapshot = new ActionDefinitionDto(action); 
			for (String category: snapshot.getCategories()) {
				actionsByCategories.put(category, snapshot);
			}
		}
		return actionsByCategories.asMap();
	}
	
}
