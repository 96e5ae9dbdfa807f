/*
 * Registers the workflow application that opens a while loop. Besides its id, name and description
 * keys, loop category and icon, it declares two parameters: a string loop name and a boolean
 * condition. Running it only writes a log line.
 */
package com.valdador.pwfl.activity.application.loop;

import com.valdador.pwfl.activity.Categories;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.web.ui.DivanteIcon;
import com.valdador.pwfl.workflow.application.ApplicationDefinitionBuilder;
import com.valdador.pwfl.workflow.application.annotation.Application;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Application
public class StartLoop {

    private static final Logger log = LoggerFactory.getLogger(StartLoop.class);

    @Define
    public void definition(ApplicationDefinitionBuilder builder) {
        builder
                .id("whileLoopStartAppId")
                .name("application.startLoop-auto-task.name")
                .description("application.startLoop-auto-task.desc")
                .category(Categories.LOOP)
                .icon(DivanteIcon.RIGHT_DOWN)

                .parameter()
                    .id("whileLoopStartAppParamLoopNameId")
                    .name("application.startLoop-auto-task.loopName.name")
                    .description("application.startLoop-auto-task.loopName.desc")
                    .type(Types.STRING)
                .create()

                .parameter()
                    .id("whileLoopStartAppParamConditionId")
                    .name("application.startLoop-auto-task.condition.name")
                    .type(Types.BOOLEAN)
                .create()
            ;
    }

    // Methods used by workflow engine
    public void execute() {
        // Logs a fixed marker and does no other work.
        log.info("START_WHILE_LOOP_APP");
    }

}
