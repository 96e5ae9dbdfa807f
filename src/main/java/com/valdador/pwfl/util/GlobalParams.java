package com.valdador.pwfl.util;

import javax.servlet.ServletContext;

import org.springframework.stereotype.Component;
import org.springframework.web.context.ServletContextAware;

/**
 * Hands the web application's servlet context to code that Spring does not create. The component
 * scan registers it, and the web context sets it at start.
 */
@Component
public class GlobalParams implements ServletContextAware {

	private static ServletContext servletContext;

	@Override
	public void setServletContext(ServletContext context) {
		servletContext = context;
	}

	public static ServletContext getServletContext() {
		return servletContext;
	}
}
