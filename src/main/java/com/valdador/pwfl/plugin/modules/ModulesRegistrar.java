package com.valdador.pwfl.plugin.modules;

import com.valdador.plugin.framework.ModuleFactory;
import com.valdador.plugin.framework.support.module.ModuleRegistrar;
import com.valdador.pwfl.plugin.modules.dbconfig.DatabaseConnectionConfigModule;
import com.valdador.pwfl.workflow.component.WorkflowComponentsModule;

import org.springframework.stereotype.Component;

@Component
public class ModulesRegistrar implements ModuleRegistrar{

	@Override
	public void registerModules(ModuleFactory moduleFactory) {
		// Registers six module types with the plugin framework's factory, each under the string
		// key given here. Renaming a key changes the name the factory knows that module by.
		moduleFactory.registerModule( "upgrader", UpgraderModule.class );  
		moduleFactory.registerModule( "require", ResourceVersionVerifierModule.class );
        moduleFactory.registerModule( "logger", LoggerModule.class );
        moduleFactory.registerModule( "hook", HookModule.class );
        moduleFactory.registerModule( "database-connection-config", DatabaseConnectionConfigModule.class );
        moduleFactory.registerModule( WorkflowComponentsModule.NAME, WorkflowComponentsModule.class );
	}

}
