/*
 * Checks the life of a system parameter through SystemParameterService, and its reading through
 * SystemPropertiesBean. The context registers the DAO, finder, service and properties bean
 * together with the cache beans found by scanning the guava package. Reads may therefore come from
 * a cache that create, update and delete must keep in step. Key and category carry random UUIDs so
 * that runs do not clash, and the parameter is marked removable.
 */
package com.valdador.pwfl.administration.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valdador.pwfl.administration.AdministrationTestContext;
import com.valdador.pwfl.administration.configuration.Category;
import com.valdador.pwfl.administration.configuration.ParameterType;
import com.valdador.pwfl.administration.configuration.SystemParameter;
import com.valdador.pwfl.administration.configuration.SystemParameterFinderImpl;
import com.valdador.pwfl.administration.configuration.SystemParameterService;
import com.valdador.pwfl.administration.configuration.SystemPropertiesBean;
import com.valdador.pwfl.administration.configuration.SystemParamterDaoImpl;
import com.valdador.pwfl.administration.configuration.exception.SystemParameterAlreadyExists;
import com.valdador.pwfl.administration.configuration.exception.SystemParameterNotExists;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.shark.SharkHelper;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class SystemParameterServiceTest {

    private static AnnotationConfigApplicationContext context;

    @BeforeAll
    static void start() {
        context = new AnnotationConfigApplicationContext();
        context.register(AdministrationTestContext.class, SystemParamterDaoImpl.class, SystemParameterFinderImpl.class, TransactionWrapper.class,
                Experimental.class, SharkHelper.class, SystemParameterServiceImpl.class, SystemPropertiesBeanImpl.class);
        // The scan runs after register and before refresh, so the cache beans it finds are part of
        // the one context build.
        context.scan("com.valdador.pwfl.cache.guava");
        context.refresh();
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    @Test
    void aParameterIsReadThroughTheSystemPropertiesUntilItIsRemovedWithItsCategory() throws Exception {
        SystemParameterService service = context.getBean(SystemParameterService.class);
        SystemPropertiesBean properties = context.getBean(SystemPropertiesBean.class);
        String key = "h4.test." + UUID.randomUUID();
        SystemParameter parameter = new SystemParameter(key, ParameterType.STRING, new Category("h4-" + UUID.randomUUID()));
        parameter.setValue("first");
        parameter.setRemovable(true);
        service.create(parameter);
        // A second create with the same key is refused with SystemParameterAlreadyExists.
        assertThrows(SystemParameterAlreadyExists.class, () -> service.create(parameter));

        assertEquals("first", properties.getString(key));
        parameter.setValue("second");
        service.update(parameter);
        // The read after update must see second, not the first value it read before.
        assertEquals("second", properties.getString(key));

        service.delete(key);
        // After delete, the one-argument getString gives null and the two-argument form gives the
        // fallback it was passed.
        assertNull(properties.getString(key));
        assertEquals("fallback", properties.getString(key, "fallback"));
        // Deleting a key that no longer exists throws SystemParameterNotExists.
        assertThrows(SystemParameterNotExists.class, () -> service.delete(key));
    }
}
