/*
 * Checks that exporting dashboards writes the owner, the group defaults and the gadget properties
 * after plugin mapping. The test builds a Spring context by hand from dashboard persistence, the
 * gadget registry and plugin transfer services, plus a stub module accessor that offers only the
 * notes gadget. After refresh it registers a value mapping for notes. It saves a user, a group, a
 * dashboard with one gadget and a default link, then exports inside the same transaction. It rolls
 * back at the end.
 */
package com.valdador.pwfl.configuration.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valdador.plugin.dashboard.gadget.GadgetDefinition;
import com.valdador.plugin.dashboard.gadget.Layout;
import com.valdador.plugin.framework.Module;
import com.valdador.plugin.framework.ModuleAccessor;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.configuration.dto.dashboards.ConfigurationDtoDashboard;
import com.valdador.pwfl.configuration.dto.dashboards.ConfigurationDtoDefaultDashboard;
import com.valdador.pwfl.configuration.dto.dashboards.gadgets.ConfigurationDtoDashboardGadget;
import com.valdador.pwfl.configuration.plugins.PluginConfigurationTransferSupportService;
import com.valdador.pwfl.configuration.plugins.mapper.PluginConfigurationPropertiesMapping;
import com.valdador.pwfl.dashboard.internal.DashboardGadget;
import com.valdador.pwfl.dashboard.internal.DashboardGadgetEntityProcessor;
import com.valdador.pwfl.dashboard.internal.DashboardGadgetProperty;
import com.valdador.pwfl.dashboard.internal.DefaultDashboard;
import com.valdador.pwfl.dashboard.internal.UserDashboard;
import com.valdador.pwfl.dashboard.internal.gadget.GadgetDefinitionRegistry;
import com.valdador.pwfl.dashboard.internal.persistence.DefaultDashboardDaoImpl;
import com.valdador.pwfl.dashboard.persistence.DashboardDaoImpl;
import com.valdador.pwfl.dashboard.persistence.DashboardDaoTest;
import com.valdador.pwfl.plugin.modules.configurationTransfer.ConfigurationTransferMappingsDefinition;
import com.valdador.pwfl.plugin.modules.configurationTransfer.ConfigurationTransferRegistry;
import com.valdador.pwfl.plugin.modules.configurationTransfer.SystemConfigurationPropertiesMapperSupport;
import com.valdador.pwfl.configuration.plugins.PluginConfigurationServiceImpl;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

class ConfigurationExportDashboardsTest {

    /** A user's dashboard with a notes gadget goes to the export with its owner, the group that has it by default, and the gadget's properties mapped. */
    @Test
    void aDashboardIsExportedWithItsDefaultsAndItsGadgetsMappedProperties() {
        // The context starts empty so beans can be registered one by one; nothing is created until
        // refresh.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            context.register(DashboardDaoTest.DashboardTestContext.class, DashboardDaoImpl.class, DefaultDashboardDaoImpl.class,
                    GadgetDefinitionRegistry.class, DashboardGadgetEntityProcessor.class, SystemConfigurationPropertiesMapperSupport.class,
                    PluginConfigurationTransferSupportService.class, PluginConfigurationServiceImpl.class, ConfigurationTransferRegistry.class);
            // The stub returns the notes gadget only when GadgetDefinition modules are asked for,
            // and an empty list for any other type.
            context.registerBean(ModuleAccessor.class, () -> new ModuleAccessor() {
                @SuppressWarnings("unchecked")
                public <T> List<Module<T>> getModules(Class<T> type) {
                    Module<GadgetDefinition> module = DashboardDaoTest.NotesGadget::new;
                    // The double cast through Module<?> is needed because Java will not cast
                    // Module<GadgetDefinition> straight to Module<T>.
                    return type == GadgetDefinition.class ? List.of((Module<T>) (Module<?>) module) : List.of();
                }
            });
            context.register(ConfigurationExportDashboards.class, ConfigurationDtoDashboardGadgetConverter.class, ConfigurationDtoDashboardGadgetPropertyConverter.class);
            context.refresh();
            // The mapping is registered after refresh because it needs the created support bean.
            // For the "notes" key it maps the "notes:title" value "Mine" to "Ours", which is why
            // the export is expected to show "Ours".
            context.getBean(SystemConfigurationPropertiesMapperSupport.class).register(new ConfigurationTransferMappingsDefinition("notes",
                    () -> List.of(new PluginConfigurationPropertiesMapping("notes:title", Map.of("Mine", "Ours")))));
            new TransactionTemplate(context.getBean(PlatformTransactionManager.class)).executeWithoutResult(status -> {
                Session session = context.getBean(SessionFactory.class).getCurrentSession();
                User owner = new User("export-" + UUID.randomUUID());
                session.save(owner);
                UserGroup group = new UserGroup("export-" + UUID.randomUUID());
                session.save(group);
                UserDashboard dashboard = new UserDashboard();
                dashboard.setOwner(owner);
                dashboard.setName("Export " + UUID.randomUUID());
                dashboard.setCreationDate(new Date());
                // The test expects the export to give column 1 and row 2 for this layout.
                DashboardGadget notes = new DashboardGadget(dashboard, "notes", new Layout(2, 6, 4, 1, false));
                // Only "title" is set here, yet the expected export also holds "lines" with the
                // value "5".
                notes.getGadgetProperties().add(new DashboardGadgetProperty(notes, "title", "Mine"));
                dashboard.getDashboardGadgets().add(notes);
                session.save(dashboard);
                // This default link gives the group the dashboard; the export is expected to show
                // it with type GROUP and the group's name.
                session.save(new DefaultDashboard(group, dashboard));
                // Flush writes the rows and clear empties the session, so the export loads the
                // dashboard from the database and not the objects held in memory.
                session.flush();
                session.clear();

                ConfigurationDtoDashboard exported = context.getBean(ConfigurationExportDashboards.class).exportConfig().stream()
                        .filter(dto -> dto.getName().equals(dashboard.getName())).findFirst().orElseThrow();
                ConfigurationDtoDefaultDashboard byDefault = exported.getDefaults().getList().get(0);
                ConfigurationDtoDashboardGadget gadget = exported.getGadgets().getList().get(0);

                assertEquals(owner.getUserName(), exported.getOwner());
                assertEquals("GROUP", byDefault.getType());
                assertEquals(group.getName(), byDefault.getName());
                assertEquals("notes", gadget.getKey());
                assertEquals(1, gadget.getLayout().getColumn());
                assertEquals(2, gadget.getLayout().getRow());
                // The first two properties are compared as a map, so their order does not matter;
                // Map.of throws if both carry the same name.
                assertEquals(Map.of("title", "Ours", "lines", "5"), Map.of(gadget.getProperties().getList().get(0).getName(), gadget.getProperties().getList().get(0).getValue(),
                        gadget.getProperties().getList().get(1).getName(), gadget.getProperties().getList().get(1).getValue()));
                // Rolling back removes everything saved, so later runs start from the same data.
                status.setRollbackOnly();
            });
        }
    }
}
