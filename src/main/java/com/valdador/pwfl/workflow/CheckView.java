package com.valdador.pwfl.workflow;

import org.springframework.stereotype.Component;

/**
 * The bean that checks views for the dashboards; the system dashboard service holds it.
 */
@Component
public class CheckView {
}
