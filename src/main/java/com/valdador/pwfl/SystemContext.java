package com.valdador.pwfl;

import javax.servlet.ServletContext;

import org.springframework.stereotype.Component;
import org.springframework.web.context.ServletContextAware;

/**
 * The web application that the system runs in, reachable statically once the Spring context has
 * started.
 */
@Component
public class SystemContext implements ServletContextAware {

    private static SystemContext instance;

    private ServletContext servletContext;

    public static SystemContext get() {
        return instance;
    }

    @Override
    public void setServletContext(ServletContext servletContext) {
        this.servletContext = servletContext;
        instance = this;
    }

    public ServletContext getServletContext() {
        return servletContext;
    }
}
