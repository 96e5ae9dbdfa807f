package com.valdador.plugin.framework.web.support;

/**
 * A link that a plugin adds to the pages of the host.
 */
public interface WebLink {

    String getPath();
}
