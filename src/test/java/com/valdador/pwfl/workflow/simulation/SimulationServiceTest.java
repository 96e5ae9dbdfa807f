/*
 * Starts the full root context once and drives the simulation service against it. Most checks
 * reach into a simulation by reflection because its classes come from a separate loader: the
 * engine singleton, its data source, the simulation's Spring beans and the function registry are
 * read through the call helper or getMethod. Each test closes every simulation it opens, and the
 * checks after closing confirm that the service forgets the simulation and removes its directory.
 * The last test looks at the class loader alone, without any service.
 */
package com.valdador.pwfl.workflow.simulation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.StartTestContext;
import com.valdador.pwfl.administration.configuration.SystemPropertiesBean;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.administration.user.UserInfo;
import com.valdador.pwfl.workflow.simulation.delegated.SimulationClassLoaderImpl;
import com.valdador.pwfl.workflow.simulation.delegated.SimulationProxy;
import com.valdador.pwfl.workflow.simulation.duplicated.Simulation;
import com.valdador.pwfl.workflow.simulation.duplicated.SimulationUtils;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

import org.enhydra.shark.SharkEngineManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * A simulation of the workflow: its own engine, H2 database, Spring context and copies of the
 * program's classes, opened and closed through the simulation service of the root context.
 */
class SimulationServiceTest {

    /**
     * Shared by every test in the class; it is opened before the first test and closed after the
     * last.
     */
    private static XmlWebApplicationContext root;

    @BeforeAll
    static void start() {
        root = StartTestContext.context(null, "/WEB-INF/applicationContext.xml");
    }

    @AfterAll
    static void stop() {
        root.close();
    }

    /** The user's simulation runs its own engine on its own database (not the system's), with the functions; closing drops it and its files. */
    @Test
    void aUsersSimulationRunsItsOwnEngineUntilClosed() throws Exception {
        String userName = "simulation-" + UUID.randomUUID();
        // The user context is active only around createSimulation, so the new simulation is
        // registered under this random user name.
        UserContext.activate(UserInfo.builder().userName(userName).build());
        SimulationService service = root.getBean(SimulationService.class);
        SimulationProxy simulation;
        try {
            simulation = service.createSimulation();
        } finally {
            // Deactivating in finally keeps the rest of the test, and later tests, from running as
            // this user even if creation fails.
            UserContext.deactivate();
        }
        // The simulation's files live under plusworkflow.home/simulations/<id>; the test expects
        // this directory while the simulation is open and gone after closeAll.
        Path directory = Paths.get(System.getProperty("plusworkflow.home"), "simulations", simulation.getId());
        try {
            assertSame(simulation, service.findActiveByUserName(userName).orElseThrow());
            assertTrue(Files.isDirectory(directory));
            // Loading the engine manager through the simulation's loader yields a separate class,
            // so its getInstance returns an engine distinct from the program's own singleton.
            ClassLoader loader = simulation.getClass().getClassLoader();
            assertTrue(loader instanceof SimulationClassLoaderImpl);
            Object engine = call(loader.loadClass(SharkEngineManager.class.getName()), null, "getInstance");
            assertNotEquals(SharkEngineManager.getInstance(), engine);
            Object databaseManager = call(engine.getClass(), engine, "getHibernateDatabaseManager");
            // The engine's Hikari data source must be the very object the simulation reports, so
            // the engine works on the simulation's database.
            assertSame(call(simulation.getClass(), simulation, "getDataSource"),
                    call(databaseManager.getClass(), databaseManager, "getHikariDataSource"));
            Object context = call(simulation.getClass(), simulation, "getApplicationContext");
            // The bean is looked up by the class loaded from the simulation's loader; the
            // program's own SystemPropertiesBean class would not match beans in that context.
            Object parameters = context.getClass().getMethod("getBean", Class.class).invoke(context,
                    loader.loadClass(SystemPropertiesBean.class.getName()));
            // The connection URL names an in-memory H2 database after the simulation id, so each
            // simulation gets its own database.
            assertEquals("jdbc:h2:mem:" + simulation.getId(), parameters.getClass().getMethod("getString", String.class)
                    .invoke(parameters, "DatabaseManager.DB.sharkdb.Connection.Url"));
            Object registry = call(simulation.getContext().getClass(), simulation.getContext(), "getFunctionRegistry");
            assertNotNull(registry.getClass().getMethod("getFunction", String.class).invoke(registry, "concat"));
        } finally {
            // closeAll sits in finally so a failed assertion still releases the simulation and its
            // files.
            service.closeAll();
        }
        assertTrue(service.findActiveById(simulation.getId()).isEmpty());
        assertFalse(Files.exists(directory));
    }

    /** Two simulations at once keep apart: each has its own classes and singleton, and closing all closes both. */
    @Test
    void simulationsOpenSideBySideAndCloseTogether() {
        // The service is built directly around a MockServletContext rather than taken from the
        // root context, and createSimulationAt opens simulations under an explicit home and name.
        SimulationServiceImpl service = new SimulationServiceImpl(new MockServletContext());
        String home = System.getProperty("plusworkflow.home");
        SimulationProxy first = service.createSimulationAt(home, "simulation-first");
        SimulationProxy second = service.createSimulationAt(home, "simulation-second");
        // Each proxy's class comes from its own loader, so the two classes differ even though they
        // share a name.
        assertNotEquals(first.getClass(), second.getClass());
        assertEquals(second, service.findActiveById(second.getId()).orElseThrow());
        service.closeAll();
        assertTrue(service.findActiveById(first.getId()).isEmpty());
        assertTrue(service.findActiveById(second.getId()).isEmpty());
    }

    /** The delegated package stays the program's, so a simulation can be handed back; the rest is the simulation's copy. */
    @Test
    void theLoaderSharesOnlyTheDelegatedPackage() throws Exception {
        SimulationClassLoaderImpl loader = new SimulationClassLoaderImpl("loader-test");
        // The loader hands back the program's own class for the delegated package, and for
        // platform classes such as String.
        assertSame(SimulationProxy.class, loader.loadClass(SimulationProxy.class.getName()));
        assertSame(String.class, loader.loadClass(String.class.getName()));
        Class<?> utils = loader.loadClass(SimulationUtils.class.getName());
        // Other classes are copied: the copy of SimulationUtils reports being in a simulation
        // while the program's class reports false.
        assertNotEquals(SimulationUtils.class, utils);
        assertEquals(true, utils.getMethod("isInSimulation").invoke(null));
        assertFalse(SimulationUtils.isInSimulation());
        assertNotEquals(Simulation.class, loader.loadClass(Simulation.class.getName()));
    }

    /**
     * Calls a public no-argument method by reflection; setAccessible lets the call go through when
     * the declaring class itself is not public.
     */
    private static Object call(Class<?> type, Object target, String method) throws Exception {
        Method m = type.getMethod(method);
        m.setAccessible(true);
        return m.invoke(target);
    }
}
