package com.valdador.pwfl.core.function;

import com.google.common.collect.Multimap;
import com.valdador.pwfl.component.support.BeanInstanceFactory;
import com.valdador.pwfl.component.support.InstanceFactory;
import com.valdador.pwfl.core.PlusworkflowStartupHookAdapter;
import com.valdador.pwfl.core.function.support.FunctionsScripts;
import com.valdador.pwfl.hook.annotation.Hook;
import com.valdador.pwfl.web.ui.WebScripts;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * Startup hook which discovers {@link Function functions} defined in the
 * <code>com.valdador</code> package, registers them in {@link FunctionRegistry}
 * and injects the scripts built for them into {@link WebScripts}.
 * 
 * @see PlusworkflowStartupHookAdapter
 */
@Hook
public class FunctionsRegistration extends PlusworkflowStartupHookAdapter {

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

	/**
	 * Perform method implementation performing registry scan.
	 */
	public void startup() {
		FunctionsDiscovery discovery = new FunctionsDiscovery(applicationContext);
		discovery.setBasePackage("com.valdador");
		InstanceFactory instanceFactory = new BeanInstanceFactory(applicationContext);
		Multimap<Class<?>, Function> registered = registry.registerFunctions(discovery, instanceFactory);

		FunctionsScripts inject = new FunctionsScripts(applicationContext, webScripts);
		inject.injectScripts(registered);
	}

}
