package com.valdador.pwfl.workflow.simulation.delegated.config;

import javax.servlet.ServletContext;

import java.nio.file.Path;

import lombok.Builder;
import lombok.Getter;

/**
 * General configuration of simulation.
 */
@Builder
@Getter
public class SimulationConfig {

  /**
   * UUID of simulation
   */
  private final String id;

  /**
   * Username of user who opened the simulation
   */
  private final String createdByUserName;

  /**
   * Base path for simulation files
   */
  private final Path basePath;

  /**
   * Simulation's database configuration
   */
  private final SimulationDatabaseConfig databaseConfig;

  /**
   * Component configuration
   */
  private final SimulationComponentConfig componentConfig;

  /**
   * Servlet context of the application
   */
  private final ServletContext servletContext;

}
