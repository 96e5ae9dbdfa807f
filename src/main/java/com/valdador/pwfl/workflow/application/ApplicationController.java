/*
 * Exposes the registered workflow applications over HTTP as ApplicationDefinitionDto objects. One
 * endpoint returns them as a flat list and the other groups them by category.
 */
package com.valdador.pwfl.workflow.application;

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

/**
 * The controller providing workflow applications related data.
 */
@Controller
@RequestMapping("/workflow/applications")
public class ApplicationController {

    @Autowired
    private WorkflowComponentRegistry componentRegistry;

    @RequestMapping(method = RequestMethod.GET)
    @ResponseBody
    public List<ApplicationDefinitionDto> getApplications() {
        List<ApplicationDefinitionDto> applications = Lists.newArrayList();
        // A new DTO is created for every registered application on each request; nothing is
        // cached.
        for (Application application : componentRegistry.getApplications()) {
            applications.add(new ApplicationDefinitionDto(application));
        }
        return applications;
    }

    @RequestMapping(value = "grouppedByCategories", method = RequestMethod.GET)
    @ResponseBody
    public Map<String, Collection<ApplicationDefinitionDto>> getApplicationsGrouppedByCategories() {
        // A multimap lets one category hold several applications, and each list keeps registry
        // order.
        Multimap<String, ApplicationDefinitionDto> applicationsByCategories = ArrayListMultimap.create();

        for (Application application : componentRegistry.getApplications()) {
            ApplicationDefinitionDto snapshot = new ApplicationDefinitionDto(application);
            // An application with several categories appears under each of them, and one with no
            // categories is left out of the grouped result entirely.
            for (String category : snapshot.getCategories()) {
                applicationsByCategories.put(category, snapshot);
            }
        }
        // Only categories that have at least one application become keys.
        return applicationsByCategories.asMap();
    }

}
