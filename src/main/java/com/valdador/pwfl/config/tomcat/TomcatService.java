package com.valdador.pwfl.config.tomcat;

import org.springframework.stereotype.Service;

/**
 * This server's settings among the nodes: the mode comes from the system property
 * plusworkflow.server.mode (MASTER or SLAVE), MASTER where it is not set.
 */
@Service
public class TomcatService {

    public TomcatInstanceParameters getTomcatInstanceParameters() {
        return new TomcatInstanceParameters(ServerMode.valueOf(System.getProperty("plusworkflow.server.mode", ServerMode.MASTER.name())));
    }
}
