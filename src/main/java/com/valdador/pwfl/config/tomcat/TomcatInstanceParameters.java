package com.valdador.pwfl.config.tomcat;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The settings of this server among the nodes.
 */
@Getter
@AllArgsConstructor
public class TomcatInstanceParameters {

    private final ServerMode serverMode;
}
