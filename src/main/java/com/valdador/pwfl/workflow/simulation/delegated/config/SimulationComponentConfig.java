package com.valdador.pwfl.workflow.simulation.delegated.config;

import java.util.Set;

import lombok.Builder;
import lombok.Getter;

/**
 * Configuration for simulation component.
 */
@Builder
@Getter
public class SimulationComponentConfig {

  /**
   * Fully qualified names of the function classes made available inside the simulation.
   */
  private final Set<String> functionsAnnotatedClassNames;

}
