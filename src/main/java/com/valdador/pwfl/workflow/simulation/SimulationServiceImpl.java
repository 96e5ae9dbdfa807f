/*
 * Creates isolated workflow simulations and tracks the ones still open. Each simulation gets a
 * fresh UUID, a working directory under the home path, an in-memory H2 database named after that
 * UUID and a class loader of its own. Live simulations are kept in a concurrent map keyed by id.
 * An entry is added once construction succeeds and is removed by the close callback that the
 * simulation is given.
 */
package com.valdador.pwfl.workflow.simulation;

import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.core.function.impl.ActivityInfoFunctions;
import com.valdador.pwfl.core.function.impl.ArrayFunctions;
import com.valdador.pwfl.core.function.impl.CommonFunctions;
import com.valdador.pwfl.core.function.impl.ConditionalFunctions;
import com.valdador.pwfl.core.function.impl.ConvertFunctions;
import com.valdador.pwfl.core.function.impl.DateFunctions;
import com.valdador.pwfl.core.function.impl.LogicalFunctions;
import com.valdador.pwfl.core.function.impl.MathFunctions;
import com.valdador.pwfl.core.function.impl.StringFunctions;
import com.valdador.pwfl.core.function.impl.SystemFunctions;
import com.valdador.pwfl.core.function.impl.TranslatorFunctions;
import com.valdador.pwfl.workflow.simulation.delegated.SimulationClassLoaderImpl;
import com.valdador.pwfl.workflow.simulation.delegated.SimulationProxy;
import com.valdador.pwfl.workflow.simulation.delegated.config.SimulationComponentConfig;
import com.valdador.pwfl.workflow.simulation.delegated.config.SimulationConfig;
import com.valdador.pwfl.workflow.simulation.delegated.config.SimulationDatabaseConfig;

import javax.servlet.ServletContext;

import java.beans.ConstructorProperties;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SimulationServiceImpl implements SimulationService {

  private final ServletContext servletContext;
  /**
   * Keyed by simulation id. Entries are removed only through onSimulationClosed, so a simulation
   * that is never closed stays here.
   */
  private final ConcurrentMap<String, SimulationProxy> activeSimulations = new ConcurrentHashMap<>();

  /**
   * Fully qualified names of the function classes made available inside a simulation.
   */
  private final Set<String> allowedFunctionsClassNames = new HashSet<>(Arrays.asList(
      ActivityInfoFunctions.class.getName(),
      ArrayFunctions.class.getName(),
      CommonFunctions.class.getName(),
      ConditionalFunctions.class.getName(),
      ConvertFunctions.class.getName(),
      DateFunctions.class.getName(),
      LogicalFunctions.class.getName(),
      MathFunctions.class.getName(),
      StringFunctions.class.getName(),
      SystemFunctions.class.getName(),
      TranslatorFunctions.class.getName()
  ));

  @Override
  public SimulationProxy createSimulation() {
    // The home path comes from a JVM system property, and the user name comes from the current
    // request's user context.
    var homePath = System.getProperty("plusworkflow.home");
    var userName = UserContext.current().getUser().getUserName();
    return createSimulationAt(homePath, userName);
  }

  /**
   * Package-private entry point that takes home path and user directly, so it needs neither the
   * system property nor a user context.
   */
  SimulationProxy createSimulationAt(String homePath, String userName) {
    var id = UUID.randomUUID().toString();
    var simulationConfig = createSimulationConfig(id, homePath, userName);
    // A new loader per simulation gives each one its own definitions of the duplicated classes.
    var classLoader = new SimulationClassLoaderImpl(id);
    var simulation = classLoader.createSimulation(simulationConfig, this::onSimulationClosed);
    // Registered only after construction returns; if construction throws, nothing is tracked, but
    // the directory made in createSimulationConfig stays on disk.
    activeSimulations.put(id, simulation);
    return simulation;
  }

  private void onSimulationClosed(SimulationProxy simulation) {
    activeSimulations.remove(simulation.getId());
  }

  private SimulationConfig createSimulationConfig(
      String id,
      String homePath,
      String userName
  ) {
    // With home "/h" and id "x", this gives the absolute path "/h/simulations/x"; mkdirs below
    // creates any missing parents.
    var basePath = Paths.get(homePath, "simulations", id).toAbsolutePath();
    var baseDirectory = basePath.toFile();
    //noinspection ResultOfMethodCallIgnored
    baseDirectory.mkdirs();
    // Using the id as the in-memory database name gives each simulation a separate database.
    // Timeout 300000 ms is 5 minutes, and the leak threshold is 30 minutes = 1800000 ms, which
    // fits in an int.
    return SimulationConfig.builder()
        .id(id)
        .createdByUserName(userName)
        .basePath(basePath)
        .databaseConfig(SimulationDatabaseConfig.builder()
            .databaseName(id)
            .driverName("org.h2.Driver")
            .jdbcUrl("jdbc:h2:mem:" + id)
            .username("")
            .password("")
            .size(10)
            .idle(10)
            .connectionTimeout(300000)
            .connectionInitSql(null)
            .poolName("PlusWorkflow Shark Pool (simulation [" + id + "])")
            .leakDetectionThreshold((int) TimeUnit.MINUTES.toMillis(30))
            .build())
        .componentConfig(SimulationComponentConfig.builder()
            .functionsAnnotatedClassNames(allowedFunctionsClassNames)
            .build())
        .servletContext(servletContext)
        .build();
  }

  @Override
  public Optional<SimulationProxy> findActiveById(String id) {
    // A missing id maps to null, which becomes an empty Optional.
    return Optional.ofNullable(activeSimulations.get(id));
  }

  @Override
  public Optional<SimulationProxy> findActiveByUserName(String userName) {
    // Linear scan; if one user has several active simulations, the one returned depends on the
    // map's iteration order.
    return activeSimulations.values().stream()
        .filter(simulation -> simulation.getCreatedByUserName().equals(userName))
        .findFirst();
  }

  @Override
  public void closeAll() {
    // Iterates a snapshot because each close() runs onSimulationClosed, which removes entries from
    // the live map during the loop.
    var activeSimulations = new HashMap<>(this.activeSimulations);
    for (SimulationProxy simulation : activeSimulations.values()) {
      simulation.close();
    }
  }

  /**
   * Constructor injection by Spring; the servlet context is passed unchanged into every simulation
   * config.
   */
  @ConstructorProperties({"servletContext"})
  @Autowired
  public SimulationServiceImpl(final ServletContext servletContext) {
    this.servletContext = servletContext;
  }
}
