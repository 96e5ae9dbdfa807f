package com.valdador.pwfl.plugin.modules;

import com.valdador.plugin.framework.PluginsException;
import com.valdador.plugin.framework.support.module.ModuleHelper;
import com.valdador.plugin.framework.support.module.ModuleSupport;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * A plugin's {@code <logger name="" level=""/>}: while the plugin is enabled, the logger of that
 * name (e.g. the plugin's package) logs at that level; disabling gives it its former level back.
 */
public class LoggerModule extends ModuleSupport<Void> {

    private String name;
    private Level level;
    private Level formerLevel;

    @Override
    protected void initModule() throws PluginsException {
        name = ModuleHelper.getAttribute("name", getDefinition());
        String levelName = ModuleHelper.getAttribute("level", getDefinition());
        level = Level.toLevel(levelName, null);
        if (level == null) {
            throw new PluginsException("Unknown logging level [" + levelName + "] of logger " + name);
        }
    }

    @Override
    public void enable() {
        Logger logger = Logger.getLogger(name);
        formerLevel = logger.getLevel();
        logger.setLevel(level);
    }

    @Override
    public void disable() {
        Logger.getLogger(name).setLevel(formerLevel);
    }
}
