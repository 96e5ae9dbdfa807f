/*
 * Serves GET requests on "functions" with a JSON list that describes every registered override,
 * read from FunctionRegistry at request time.
 */
package com.valdador.pwfl.core.function;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "functions", produces = MediaType.APPLICATION_JSON_VALUE)
public class FunctionController {

    @Autowired
    private FunctionRegistry functionRegistry;

    @RequestMapping(method = RequestMethod.GET)
    public @ResponseBody List<FunctionDto> getRegisteredFunctions() {
        // Each function adds one FunctionDto per override, so a function with three overrides
        // appears three times, each entry carrying the same name and its own parameters.
        return functionRegistry
                .getFunctions()
                .stream()
                .flatMap(function -> function.getOverrides().stream())
                .map(FunctionDto::new)
                .collect(Collectors.toList());
    }
}
