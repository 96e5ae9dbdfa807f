/*
 * Workflow tool-agent entry point whose static execute method writes a single debug log line and
 * returns, taking no further action on the given parameters.
 */
package com.talrarex.util.extension.P0050.faktury;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class AktualizacjaKsiegowaniaFakturyWQad {
    public static Logger log = Logger.getLogger(AktualizacjaKsiegowaniaFakturyWQad.class);
    public static void execute(AppParameter transaction, AppParameter processId, AppParameter activityId) {
        log.debug("****** AktualizacjaKsiegowaniaFakturyWQad void execute ******");
    }
}
