/*
 * Startup hook that runs discovery, registration and web-script injection in that order. Functions
 * are discovered under the base package with the application context, and their instances come
 * from a bean factory backed by that same context. Scripts are injected only after
 * registerFunctions returns, so a failed registration throws out of startup before any script is
 * injected. Both script injectors receive the same multimap of functions grouped by declaring
 * class.
 */
package com.valdador.pwfl.core.function;

import com.google.common.collect.Multimap;
import com.valdador.pwfl.component.support.BeanInstanceFactory;
import com.valdador.pwfl.component.support.InstanceFactory;
import com.valdador.pwfl.core.PlusworkflowStartupHookAdapter;
import com.valdador.pwfl.core.function.support.FunctionsFormsScripts;
import com.valdador.pwfl.core.function.support.FunctionsScripts;
import com.valdador.pwfl.hook.annotation.Hook;
import com.valdador.pwfl.web.ui.WebScripts;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * Registers all functions found under "com.valdador" at startup, then publishes web scripts for
 * them.
 */
@Hook
public class FunctionsRegistration  extends PlusworkflowStartupHookAdapter{

    private WebScripts webScripts;
    private FunctionRegistry registry;
    private ApplicationContext applicationContext;

    @Autowired
    public FunctionsRegistration(FunctionRegistry registry, ApplicationContext applicationContext,
            WebScripts webScripts) {
        this.registry = registry;
        this.applicationContext = applicationContext;
        this.webScripts = webScripts;
    }

    public void startup() {
        FunctionsDiscovery discovery = new FunctionsDiscovery(applicationContext);
        discovery.setBasePackage("com.valdador");
        InstanceFactory instanceFactory = new BeanInstanceFactory(applicationContext);
        // The multimap holds every discovered instance, including those whose overrides were
        // merged into a function registered earlier.
        Multimap<Class<?>, Function> registered = registry.registerFunctions(discovery, instanceFactory);
        
        FunctionsScripts functionsScripts = new FunctionsScripts(applicationContext, webScripts);
        FunctionsFormsScripts functionsFormScripts = new FunctionsFormsScripts(applicationContext, webScripts);
        
        functionsScripts.injectScripts(registered);
        functionsFormScripts.injectScripts(registered);
    }
    
    
}
