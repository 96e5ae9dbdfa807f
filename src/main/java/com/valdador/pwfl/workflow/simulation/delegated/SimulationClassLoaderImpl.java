/*
 * Child-first class loader for one simulation. Classes matching the duplicated patterns are read
 * as bytes from the parent's resources and defined again here, so each simulation gets its own
 * copies, including their static state. Everything else, including the delegated package, is
 * loaded by the parent. Inside Tomcat the bytes are passed through Converter before they are
 * defined. createSimulation loads Simulation through this loader and builds it by reflection,
 * returning it as a SimulationProxy.
 */
package com.valdador.pwfl.workflow.simulation.delegated;

import com.valdador.plugin.framework.core.jakarta.Converter;
import com.valdador.pwfl.workflow.simulation.delegated.config.SimulationConfig;
import com.valdador.pwfl.workflow.simulation.delegated.exceptions.SimulationProxyException;
import com.valdador.pwfl.workflow.simulation.duplicated.Simulation;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimulationClassLoaderImpl extends ClassLoader implements SimulationClassLoader {

  private static final Logger log = LoggerFactory.getLogger(SimulationClassLoaderImpl.class);

  /**
   * Used only by isFromDuplicatedPackage, not by the loading decision.
   */
  private static final String DUPLICATED_PACKAGE_PATTERN = "com.valdador.pwfl.workflow.simulation.duplicated.**";
  /**
   * Checked before the duplicated patterns. These names also match com.valdador.**, and only this
   * order keeps them on the parent.
   */
  private static final List<String> ALWAYS_DELEGATED_PATTERNS = Arrays.asList(
      // classes from the delegated package are always loaded by the parent classloader
      "com.valdador.pwfl.workflow.simulation.delegated.**"
  );
  /**
   * All entries use the ".**" form, so they match by package prefix, subpackages included.
   */
  private static final List<String> ALWAYS_DUPLICATED_PATTERNS = Arrays.asList(
      // shark classes
      "org.enhydra.**",
      "com.lutris.**",
      "org.webdocwf.**",
      "org.ejen.**",
      "EDU.oswego.cs.dl.util.concurrent.**",
      // PWFL classes
      "com.valdador.**",
      "com.talrarex.**"
  );
  /**
   * Decided once at class initialisation by probing for a Tomcat class; passing false means the
   * probe does not initialise that class.
   */
  private final static boolean IS_IN_TOMCAT_CONTAINER;

  static {
    boolean isTomcatClassAvailable;
    try {
      Class.forName("org.apache.tomcat.jakartaee.EESpecProfile", false, SimulationClassLoaderImpl.class.getClassLoader());
      isTomcatClassAvailable = true;
    } catch (ClassNotFoundException e) {
      log.info("Tomcat container is not available (probably running in unit tests)");
      log.info("Skip javax -> jakarta class remapping");
      isTomcatClassAvailable = false;
    }
    IS_IN_TOMCAT_CONTAINER = isTomcatClassAvailable;
  }

  private final String simulationId;

  public SimulationClassLoaderImpl(String simulationId) {
    // The parent serves two roles: it handles delegated loads, and it supplies the raw bytes for
    // duplicated classes.
    super(SimulationClassLoaderImpl.class.getClassLoader());
    this.simulationId = simulationId;
  }

  public SimulationProxy createSimulation(
      SimulationConfig simulationConfig, Consumer<SimulationProxy> onCloseCallback) {
    try {
      // Going through this loader makes Simulation (matching com.valdador.**) a per-simulation
      // copy. SimulationConfig and SimulationProxy, however, sit under the delegated prefix and
      // come from the parent, so the constructor lookup and the cast match the caller's types.
      Class<?> simulationClass =
          loadClass(Simulation.class.getName());
      Constructor<?> constructor =
          simulationClass.getConstructor(SimulationConfig.class, Consumer.class);
      return (SimulationProxy) constructor.newInstance(simulationConfig, onCloseCallback);
    } catch (Exception e) {
      throw new SimulationProxyException(
          "Failed to create proxy instance for shark simulation", e);
    }
  }

  @Override
  protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
    // The per-name lock plus findLoadedClass ensures each duplicated class is defined only once;
    // defining the same name twice in one loader would raise LinkageError.
    synchronized (getClassLoadingLock(className)) {
      Class<?> loadedClass = findLoadedClass(className);

      if (loadedClass == null) {
        try {
          loadedClass = tryLoadClass(className, resolve);
        } catch (Throwable e) {
          log.trace("Failed to load class {} by classloader {}", className, this, e);
          throw e;
        }
      }

      if (resolve) {
        resolveClass(loadedClass);
      }

      return loadedClass;
    }
  }

  private Class<?> tryLoadClass(String className, boolean resolve)
      throws ClassNotFoundException {
    if (shouldAlwaysDelegateLoadingToParent(className)) {
      return super.loadClass(className, resolve);
    } else if (shouldAlwaysLoadClassDuplicate(className)) {
      return defineClassDuplicate(className);
    } else {
      // Names matching neither list follow normal parent delegation.
      return super.loadClass(className, resolve);
    }
  }

  private Class<?> defineClassDuplicate(String className)
      throws ClassNotFoundException {
    ClassLoader parentClassLoader = getParent();
    // For example "a.b.C" becomes the resource "a/b/C.class".
    String internalName = className.replace('.', '/');
    String classFilePath = internalName + ".class";
    URL resource = parentClassLoader.getResource(classFilePath);

    if (resource == null) {
      throw new ClassNotFoundException(
          String.format("Could not find resource for class %s", className));
    }

    try {
      byte[] bytecode = IOUtils.toByteArray(resource);
      if (IS_IN_TOMCAT_CONTAINER) {
        // The class name tagged with "@" and the simulation id is passed along with the bytes;
        // this is the javax-to-jakarta remapping that the static block skips outside Tomcat.
        bytecode = Converter.rewriteClass(bytecode, className + "@" + simulationId);
      }

      return defineClass(className, bytecode, 0, bytecode.length);
    } catch (IOException e) {
      // I/O failures while reading the bytes are reported as ClassNotFoundException, as the
      // loadClass contract expects.
      throw new ClassNotFoundException(String.format("Could not load class %s", className), e);
    }
  }

  private static boolean shouldAlwaysDelegateLoadingToParent(String className) {
    return ALWAYS_DELEGATED_PATTERNS.stream()
        .anyMatch(pattern -> isMatchingPattern(pattern, className));
  }

  private static boolean shouldAlwaysLoadClassDuplicate(String className) {
    return ALWAYS_DUPLICATED_PATTERNS.stream()
        .anyMatch(pattern -> isMatchingPattern(pattern, className));
  }

  public static boolean isFromDuplicatedPackage(String className) {
    return isMatchingPattern(DUPLICATED_PACKAGE_PATTERN, className);
  }

  /**
   * removeEnd keeps the trailing dot, so "com.valdador.**" matches "com.valdador.X" and deeper
   * names but not "com.valdadorx.X". A ".*" pattern such as "a.b.*" matches "a.b.C" but not
   * "a.b.c.D".
   */
  private static boolean isMatchingPattern(String pattern, String className) {
    if (pattern.endsWith(".**")) {
      String patternPackagePrefix = StringUtils.removeEnd(pattern, "**");
      return className.startsWith(patternPackagePrefix);
    } else if (pattern.endsWith(".*")) {
      String patternPackageName = StringUtils.removeEnd(pattern, ".*");
      String classPackageName = StringUtils.substringBeforeLast(className, ".");
      return classPackageName.equals(patternPackageName);
    } else {
      // pattern is a full class name
      return pattern.equals(className);
    }
  }

  public String getSimulationId() {
    return simulationId;
  }
}
