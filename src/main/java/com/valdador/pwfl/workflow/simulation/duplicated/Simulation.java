/*
 * Boots and tears down a single in-process workflow simulation. The constructor registers the
 * instance as the static singleton and opens a Hikari pool from the database config. It then
 * detects the Hibernate dialect, binds the pool into two data source factories and configures the
 * engine through SharkInitializer. It also builds a Spring web context from a classpath XML file,
 * initializes the XPDL bundles and the activity acceptance pool, and registers discovered
 * functions. Engine and Spring setup run with the thread context class loader switched to this
 * class's loader. A failure after the pool opens releases what was started; close releases the
 * same resources and deletes the base directory.
 */
package com.valdador.pwfl.workflow.simulation.duplicated;

import com.talrarex.enhydra.shark.WfActivityManager;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.component.SimpleComponentDiscovery;
import com.valdador.pwfl.component.support.BeanInstanceFactory;
import com.valdador.pwfl.component.support.InstanceFactory;
import com.valdador.pwfl.core.function.FunctionRegistry;
import com.valdador.pwfl.database.DataSourceFactory;
import com.valdador.pwfl.database.XpdlDataSourceFactory;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.simulation.delegated.SimulationProxy;
import com.valdador.pwfl.workflow.simulation.delegated.config.SimulationConfig;
import com.valdador.pwfl.workflow.simulation.delegated.config.SimulationDatabaseConfig;
import com.valdador.pwfl.workflow.simulation.duplicated.exception.SimulationException;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.IOException;
import java.sql.Connection;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import lombok.SneakyThrows;
import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.io.FileUtils;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.jdbc.dialect.internal.StandardDialectResolver;
import org.hibernate.engine.jdbc.dialect.spi.DatabaseMetaDataDialectResolutionInfoAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.core.io.ClassPathResource;
import org.springframework.util.Assert;
import org.springframework.web.context.support.GenericWebApplicationContext;

public class Simulation implements SimulationProxy {

    private static final Logger log = LoggerFactory.getLogger(Simulation.class);

    static {
        SimulationUtils.assertIsInSimulation();
    }

    /**
     * Assigned by the constructor before any other setup; a second construction fails the isNull
     * assertion with IllegalArgumentException.
     */
    private static Simulation INSTANCE;

    private final SimulationConfig config;
    private final Consumer<SimulationProxy> onCloseCallback;
    private final HikariDataSource dataSource;
    private final Dialect dialect;
    private final SimulationContext context;
    private final GenericWebApplicationContext applicationContext;

    /**
     * closed turns close into a no-op after a successful shutdown; acceptancePoolPrepared tells
     * the failure cleanup whether the acceptance pool must be terminated.
     */
    private boolean closed = false;
    private boolean acceptancePoolPrepared = false;

    public Simulation(SimulationConfig config, Consumer<SimulationProxy> onCloseCallback) {
        SimulationUtils.assertIsInSimulation();
        Assert.isNull(INSTANCE, () -> String.format("Cannot create %s twice in shark simulation - it's a singleton", getClass().getSimpleName()));
        Simulation.INSTANCE = this;

        this.config = config;
        this.onCloseCallback = onCloseCallback;
        // Created outside the try, so a failure while building the pool skips the cleanup below;
        // the HikariDataSource constructor starts the pool at once.
        this.dataSource = createSharkHikariDataSource();

        try {
            // Needs a live connection, which is why the pool is opened first.
            this.dialect = resolveDialect();

            DataSourceFactory.bindDataSource(this.dataSource);
            XpdlDataSourceFactory.bindDataSource(this.dataSource);

            // The block returns nothing, so the Runnable overload runs it; context class loader
            // lookups during engine setup then see this class's loader.
            doInContextClassLoader(() -> {
                SharkInitializer sharkInitializer = new SharkInitializer(this);
                sharkInitializer.initialize();
            });
            XpdlPackageManager.getInstance().getXmlInterface().resolveAndCachePackagesFileNames();

            // The lambda returns a value, so the Supplier overload applies. The Spring context
            // uses this class's loader both as its own loader and as the context loader during
            // refresh.
            this.applicationContext = doInContextClassLoader(() -> {
                log.info("Creating spring context for shark simulation");
                GenericWebApplicationContext applicationContext = new GenericWebApplicationContext();
                applicationContext.setClassLoader(Simulation.class.getClassLoader());
                applicationContext.setServletContext(this.config.getServletContext());
                XmlBeanDefinitionReader xmlReader = new XmlBeanDefinitionReader(applicationContext);
                xmlReader.loadBeanDefinitions(new ClassPathResource("shark-simulation/spring/simulation-context.xml"));
                applicationContext.refresh();
                log.info("Finished creating spring context for shark simulation");
                return applicationContext;
            });

            String pathToXpdlBundle = this.config.getBasePath().resolve("bundles").resolve("xpdls").toAbsolutePath()
                    .toString();
            I18Nxpdl.initialize(pathToXpdlBundle);
            // The flag is set only after the pool exists, so a later failure terminates it and an
            // earlier one does not.
            WfActivityManager.prepareActivityAcceptancePool();
            this.acceptancePoolPrepared = true;
            // Needs the refreshed Spring context; registerFunctions reads this field.
            this.context = SpringContext.getBean(SimulationContext.class);

            registerFunctions();
        } catch (Exception e) {
            // If the cleanup itself fails, its exception is thrown with the original attached as
            // suppressed; otherwise the original is wrapped below.
            tryCloseDataSourceAfterException(e);
            throw new SimulationException("Failed to create simulation", e);
        }
    }

    /**
     * Discovers functions from the configured annotated class names, builds their instances
     * through the Spring context, and registers them in the context's FunctionRegistry.
     */
    private void registerFunctions() {
        Set<String> functionsAnnotatedClassNames =
                this.config.getComponentConfig().getFunctionsAnnotatedClassNames();
        SimpleComponentDiscovery discovery = new SimpleComponentDiscovery(functionsAnnotatedClassNames);
        InstanceFactory instanceFactory = new BeanInstanceFactory(applicationContext);

        FunctionRegistry functionRegistry = this.context.getFunctionRegistry();
        functionRegistry.registerFunctions(discovery, instanceFactory);
    }

    /**
     * Undoes only what the constructor reached: applicationContext is still null if the failure
     * came before it was assigned, and the acceptance pool is terminated only when the flag says
     * it was prepared.
     */
    private void tryCloseDataSourceAfterException(Exception e) {
        try {
            if (this.applicationContext != null) {
                this.applicationContext.close();
            }
            if (this.acceptancePoolPrepared) {
                WfActivityManager.terminateActivityAcceptancePool();
            }
            this.dataSource.close();
            closed = true;
        } catch (Exception suppressing) {
            SimulationException simulationException = new SimulationException("Failed to close shark simulation datasource after exception during " +
                    "initialization", suppressing);
            simulationException.addSuppressed(e);
            throw simulationException;
        }
    }

    /**
     * Copies the pool settings from the simulation's database config; the two timing values are
     * narrowed with intValue.
     */
    private HikariDataSource createSharkHikariDataSource() {
        SimulationDatabaseConfig databaseConfig = config.getDatabaseConfig();

        HikariConfig hikariConfig = new HikariConfig();
        hikariConfig.setDriverClassName(databaseConfig.getDriverName());
        hikariConfig.setUsername(databaseConfig.getUsername());
        hikariConfig.setPassword(databaseConfig.getPassword());
        hikariConfig.setJdbcUrl(databaseConfig.getJdbcUrl());
        hikariConfig.setConnectionTimeout(databaseConfig.getConnectionTimeout().intValue());
        hikariConfig.setMaximumPoolSize(databaseConfig.getSize());
        hikariConfig.setMinimumIdle(databaseConfig.getIdle());
        hikariConfig.setConnectionInitSql(databaseConfig.getConnectionInitSql());
        hikariConfig.setPoolName(databaseConfig.getPoolName());
        hikariConfig.setLeakDetectionThreshold(databaseConfig.getLeakDetectionThreshold().intValue());
        return new HikariDataSource(hikariConfig);
    }

    @SneakyThrows
    private Dialect resolveDialect() {
        try (Connection connection = this.dataSource.getConnection()) {
            return new StandardDialectResolver().resolveDialect(new DatabaseMetaDataDialectResolutionInfoAdapter(connection.getMetaData()));
        }
    }

    @Override
    public String getId() {
        return config.getId();
    }

    @Override
    public String getCreatedByUserName() {
        return config.getCreatedByUserName();
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        try {
            applicationContext.close();
            WfActivityManager.terminateActivityAcceptancePool();
            dataSource.close();
            closed = true;
            onCloseCallback.accept(this);
        } catch (Exception e) {
            throw new SimulationException("Failed to stop shark simulation", e);
        }
        try {
            // Deletes the whole base directory; a failure is only logged, since shutdown has
            // already succeeded.
            FileUtils.deleteDirectory(config.getBasePath().toFile());
        } catch (IOException e) {
            log.warn("Failed to clean simulation directory", e);
        }
    }

    /**
     * Returns the instance the constructor last registered, or null if none has been constructed.
     */
    public static Simulation getInstance() {
        SimulationUtils.assertIsInSimulation();
        return Simulation.INSTANCE;
    }

    /**
     * Makes this class's loader the thread context class loader for the call; finally restores the
     * previous one even when the runnable throws.
     */
    public static void doInContextClassLoader(Runnable runnable) {
        ClassLoader previousContextClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(Simulation.class.getClassLoader());
            runnable.run();
        } finally {
            Thread.currentThread().setContextClassLoader(previousContextClassLoader);
        }
    }

    public static <T> T doInContextClassLoader(Supplier<T> supplier) {
        ClassLoader previousContextClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(Simulation.class.getClassLoader());
            return supplier.get();
        } finally {
            Thread.currentThread().setContextClassLoader(previousContextClassLoader);
        }
    }

    /**
     * AOP interceptor that applies the same class loader swap around each intercepted call and
     * restores the previous loader after it returns or throws.
     */
    public static class ThreadContextClassLoaderInterceptor implements MethodInterceptor {

        @Override
        public Object invoke(MethodInvocation invocation) throws Throwable {
            ClassLoader previousContextClassLoader = Thread.currentThread().getContextClassLoader();
            try {
                Thread.currentThread().setContextClassLoader(Simulation.class.getClassLoader());
                return invocation.proceed();
            } finally {
                Thread.currentThread().setContextClassLoader(previousContextClassLoader);
            }
        }
    }

    public SimulationConfig getConfig() {
        return config;
    }

    public HikariDataSource getDataSource() {
        return dataSource;
    }

    public Dialect getDialect() {
        return dialect;
    }

    @Override
    public SimulationContext getContext() {
        return context;
    }

    public GenericWebApplicationContext getApplicationContext() {
        return applicationContext;
    }
}
