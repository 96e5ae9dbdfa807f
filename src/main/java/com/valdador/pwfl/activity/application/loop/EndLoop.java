/*
 * Registers the workflow application that marks the end of a while loop. It sits in the loop
 * category with its own id, name and description keys and an icon, and declares no parameters. Its
 * execute method only writes a log line.
 */
package com.valdador.pwfl.activity.application.loop;

import com.valdador.pwfl.activity.Categories;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.web.ui.DivanteIcon;
import com.valdador.pwfl.workflow.application.ApplicationDefinitionBuilder;
import com.valdador.pwfl.workflow.application.annotation.Application;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Application
public class EndLoop {

    private static final Logger log = LoggerFactory.getLogger(EndLoop.class);

    @Define
    public void definition(ApplicationDefinitionBuilder builder) {
        builder
                .id("whileLoopEndAppId")
                .name("application.endLoop-auto-task.name")
                .description("application.endLoop-auto-task.desc")
                .category(Categories.LOOP)
                .icon(DivanteIcon.LEFT_UP)
        ;
    }

    // Methods used by workflow engine
    public void execute() {
        // Logs a fixed marker and does no other work.
        log.info("END_WHILE_LOOP_APP");
    }

}
