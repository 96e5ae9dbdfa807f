/*
 * Starts the full root application context once for all tests and drives the export service, the
 * import service and single importers against its database. Tests that write open a transaction
 * through the context's transaction manager, save what they need, run an importer and read the
 * result back through the DAOs. They then mark the transaction rollback-only, so nothing they
 * store persists. Random UUID suffixes keep names from meeting rows stored by other runs. Tests
 * without a transaction either check a step that fails before writing, work on in-memory objects,
 * or leave the transaction to the importer itself.
 */
package com.valdador.pwfl.configuration;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.talrarex.database.documentViews.DocumentViewDisplayLocation;
import com.talrarex.database.documentViews.DocumentViewsTable;
import com.valdador.pwfl.StartTestContext;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserDao;
import com.valdador.pwfl.archive.Device;
import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentClassIndexDao;
import com.valdador.pwfl.archive.DocumentProtectionDao;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkConnection;
import com.valdador.pwfl.archive.LinkConnectionDao;
import com.valdador.pwfl.configuration.archive.ConfigurationImportDevices;
import com.valdador.pwfl.configuration.archive.ConfigurationImportDocumentClasses;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.dashboard.ConfigurationImportDashboards;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDevice;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDirectory;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClass;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClassConditionProtection;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClassIndex;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoLink;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoLinkConnection;
import com.valdador.pwfl.configuration.dto.dashboards.ConfigurationDtoDashboard;
import com.valdador.pwfl.configuration.dto.dashboards.ConfigurationDtoDashboardShare;
import com.valdador.pwfl.configuration.dto.dashboards.ConfigurationDtoDefaultDashboard;
import com.valdador.pwfl.configuration.dto.translations.ConfigurationDtoTranslation;
import com.valdador.pwfl.configuration.dto.favourites.ConfigurationDtoSet;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoGroup;
import com.valdador.pwfl.configuration.dto.user.ConfigurationDtoUser;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoDocumentView;
import com.valdador.pwfl.configuration.dto.workflow.process.ConfigurationDtoProcess;
import com.valdador.pwfl.configuration.imports.archive.ConfigurationImportLinks;
import com.valdador.pwfl.configuration.imports.workflow.process.ConfigurationImportProcess;
import com.valdador.pwfl.configuration.imports.workflow.process.ConfigurationImportProcessDocumentViews;
import com.valdador.pwfl.configuration.translations.ConfigurationImportTranslations;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidationException;
import com.valdador.pwfl.dashboard.internal.UserDashboard;
import com.valdador.pwfl.dashboard.internal.sharing.EveryoneShare;
import com.valdador.pwfl.dashboard.persistence.DashboardDao;
import com.valdador.pwfl.dashboard.persistence.DefaultDashboardDao;
import com.valdador.pwfl.favourites.FavouritesService;
import com.valdador.pwfl.favourites.configurationTransfer.ConfigurationExporterFavourites;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.translation.SystemTranslationService;
import com.valdador.pwfl.translation.TranslationEntry;
import com.valdador.pwfl.translation.TranslatorScope;

import java.nio.file.Path;
import java.security.InvalidParameterException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.hibernate.SessionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The export of the system's configuration and its import into another system, through the
 * services of the root context as web.xml starts it.
 */
class ConfigurationTransferServicesTest {

    /**
     * Shared by all tests: it is started once before them and closed after the last, so the full
     * startup runs only once.
     */
    private static XmlWebApplicationContext root;

    @BeforeAll
    static void start() {
        root = StartTestContext.context(null, "/WEB-INF/applicationContext.xml");
    }

    @AfterAll
    static void stop() {
        // Closing the context releases its beans once every test has run.
        root.close();
    }

    /** The export bean gives back the part of the configuration that was chosen, pruned of what was not. */
    @Test
    void theExportGivesBackThePartChosen() {
        ConfigurationDtoRoot chosen = new ConfigurationDtoRoot();
        ConfigurationDtoGroup other = new ConfigurationDtoGroup("others");
        other.getMetadata().setSelected(false);
        // The first group keeps its default selection and is expected to stay; only the second is
        // marked unselected.
        chosen.getGroups().getList().addAll(List.of(new ConfigurationDtoGroup("clerks"), other));

        // The export is handed the chosen configuration and returns the pruned result.
        ConfigurationDtoRoot exported = root.getBean(ConfigurationExportService.class).exportConfiguration(chosen);

        assertEquals(List.of("clerks"), exported.getGroups().getList().stream().map(ConfigurationDtoGroup::getName).collect(Collectors.toList()));
        // The users section was never filled, so it is expected to be null in the result rather
        // than an empty list.
        assertNull(exported.getUsers());
    }

    /** A selected user without a password needs the default one, and a user's group must come along: both stop the import before it writes anything. */
    @Test
    void anImportStopsBeforeWritingWhenAUserLacksAPasswordOrAGroup() {
        ConfigurationImportService service = root.getBean(ConfigurationImportService.class);
        ConfigurationDtoRoot config = new ConfigurationDtoRoot();
        ConfigurationDtoUser anna = new ConfigurationDtoUser("anna");
        anna.getUserGroups().getList().add(new ConfigurationDtoGroup("clerks"));
        config.getUsers().getList().add(anna);

        // A blank password, here one space, is rejected with InvalidParameterException even though
        // the group problem below is also present, so this check wins over validation.
        assertThrows(InvalidParameterException.class, () -> service.importConfiguration(config, " ", "clerks"));

        // With a usable password the same configuration reaches validation, which fails because
        // the user's group is not in the configuration's own groups list.
        ConfigurationTransferValidationException invalid = assertThrows(ConfigurationTransferValidationException.class,
                () -> service.importConfigurationWithResults(config, "secret", "clerks"));
        // The expected text comes from the same message key through the same helper, with the
        // group first and the user second, so it matches whatever text the helper resolves.
        assertEquals(root.getBean(MessageHelperBean.class).getMessage("CONFIG_TRANSFER_VALIDATOR_USERS_GROUP_NOT_EXIST",
                new Object[] {"clerks", "anna"}), invalid.getMessage());
    }

    /** A dashboard comes to its owner with its shares and defaults, once; one of an unknown owner is skipped. A device is created with all its size free, once. */
    @Test
    void theImportersCreateWhatIsMissingAndKeepWhatIsStored(@TempDir Path devicePath) {
        new TransactionTemplate(root.getBean(PlatformTransactionManager.class)).executeWithoutResult(status -> {
            User owner = new User("owner-" + UUID.randomUUID(), "x");
            root.getBean(UserDao.class).save(owner);
            ConfigurationDtoDashboardShare everyone = new ConfigurationDtoDashboardShare();
            everyone.setType("ALL");
            ConfigurationDtoDefaultDashboard ownDefault = new ConfigurationDtoDefaultDashboard();
            ownDefault.setType("USER");
            ownDefault.setName(owner.getUserName());
            // The owner's dashboard has one USER default that names its owner and one share of
            // type ALL. The orphan names an owner that no user has.
            ConfigurationDtoDashboard dashboard = new ConfigurationDtoDashboard("Desk", "Desk", owner.getUserName(), null, "d",
                    List.of(ownDefault), List.of(), List.of(everyone), "D", null);
            ConfigurationDtoDashboard orphan = new ConfigurationDtoDashboard("Lost", "Lost", "nobody-" + UUID.randomUUID(), null, null,
                    List.of(), List.of(), List.of(), null, null);
            ConfigurationImportDashboards dashboards = root.getBean(ConfigurationImportDashboards.class);
            ConfigurationTransferAudit audit = new ConfigurationTransferAudit();

            // The first call brings both dashboards and the second brings the owner's again. The
            // assertions expect the repeat to add no second dashboard and the orphan to be passed
            // over without an error.
            dashboards.importConfiguration(List.of(dashboard, orphan), audit);
            dashboards.importConfiguration(List.of(dashboard), audit);

            // Found by owner, so only dashboards of this random user are counted.
            List<UserDashboard> stored = root.getBean(DashboardDao.class).findByProperty("owner", owner, 0, 10);
            assertEquals(1, stored.size());
            // The share of type ALL is stored as an EveryoneShare.
            assertInstanceOf(EveryoneShare.class, stored.get(0).getDashboardShares().iterator().next());
            // The USER default is stored once for the dashboard, not once for each import call.
            assertEquals(1, root.getBean(DefaultDashboardDao.class).findByProperty("dashboard", stored.get(0), 0, 10).size());
            // The audit is shared by both calls and ends with only Desk under DASHBOARDS, so the
            // orphan never reaches it.
            assertEquals(Map.of("DASHBOARDS", "Desk"), audit.getParameters());

            ConfigurationDtoDevice deviceDto = new ConfigurationDtoDevice("device-" + UUID.randomUUID());
            deviceDto.setPath(devicePath.toString());
            // The device is imported under a temporary path with a maximum size of 1000.
            deviceDto.setMaxSize(1000L);
            ConfigurationImportDevices devices = root.getBean(ConfigurationImportDevices.class);
            Device created = devices.importConfiguration(List.of(deviceDto), audit).get(0);
            // A new device starts with its free space equal to the maximum size on the DTO, here
            // 1000.
            assertEquals(1000L, created.getDeviceFreeSpace());
            // A second import under the same name returns the device already stored, with the same
            // id, instead of creating another.
            assertEquals(created.getId(), devices.importConfiguration(List.of(deviceDto), audit).get(0).getId());
            status.setRollbackOnly();
        });
    }

    /** The import service creates a user's favourites set once, and the favourites' export gives it back. */
    @Test
    void aUsersFavouritesSetIsImportedOnceAndExported() {
        new TransactionTemplate(root.getBean(PlatformTransactionManager.class)).executeWithoutResult(status -> {
            User owner = new User("fav-" + UUID.randomUUID(), "x");
            root.getBean(UserDao.class).save(owner);
            ConfigurationImportService service = root.getBean(ConfigurationImportService.class);
            // The same set is imported twice, each time in a fresh configuration root holding only
            // the favourites, so the second import meets the set stored by the first.
            for (int time = 0; time < 2; time++) {
                ConfigurationDtoSet set = new ConfigurationDtoSet();
                set.setName("Daily");
                set.setUserName(owner.getUserName());
                ConfigurationDtoRoot config = new ConfigurationDtoRoot();
                config.getFavourites().getList().add(set);
                // A non-blank password and null as the third argument, so the password check
                // passes and nothing besides the favourites is imported.
                service.importConfigurationWithResults(config, "secret", null);
            }

            // Counted only for this owner, since other sets may already be stored in the shared
            // database.
            assertEquals(1, root.getBean(FavouritesService.class).getAll().stream()
                    .filter(stored -> stored.getUser().getUserName().equals(owner.getUserName())).count());
            // The favourites exporter must see the set written earlier in this still uncommitted
            // transaction, under the owner's name and the name Daily.
            assertEquals(1, root.getBean(ConfigurationExporterFavourites.class).exportConfig().stream()
                    .filter(exported -> owner.getUserName().equals(exported.getUserName()) && exported.getName().equals("Daily")).count());
            status.setRollbackOnly();
        });
    }

    /** A stored view without a document class is not the imported view that names one: the import goes on and adds it. */
    @Test
    void aStoredViewWithoutADocumentClassIsNotTheImportedViewOfAClass() {
        // The stored view matches the imported one in name, amount and display location, and
        // differs only in having no document class.
        DocumentViewsTable stored = DocumentViewsTable.builder().document_view_name("Invoices").is_descending(false).amount(10)
                .showOn(DocumentViewDisplayLocation.SHOW_ALL).build();
        ConfigurationDtoDocumentView imported = new ConfigurationDtoDocumentView();
        imported.setDocumentViewName("Invoices");
        imported.setAmount(10);
        imported.setShowOn("SHOW_ALL");
        // The imported view names a class that the lookup list holds with id 7, so a match would
        // need the stored view to point at that class.
        imported.setDocClass("Invoices");
        DocumentClass invoices = new DocumentClass();
        invoices.setId(7L);
        invoices.setName("Invoices");
        // findDocumentView is static and takes the candidate views and classes as lists, so it
        // runs here without the database or a transaction.
        assertEquals(Optional.empty(), ConfigurationImportProcessDocumentViews.findDocumentView(imported, List.of(stored), List.of(invoices)));
    }

    /** System translations imported for a language with a country part are read back at once, under that language. */
    @Test
    void importedSystemTranslationsAreReadUnderTheirLanguage() {
        new TransactionTemplate(root.getBean(PlatformTransactionManager.class)).executeWithoutResult(status -> {
            ConfigurationDtoTranslation dto = new ConfigurationDtoTranslation();
            dto.setType("SYSTEM");
            dto.setKey("messages-" + UUID.randomUUID());
            // A language tag with a hyphen and a country part, which the lookup below rebuilds as
            // a Locale from its two halves.
            dto.setLanguage("pl-PL");
            // The value is a JSON object mapping keys to texts, and the greeting key is then
            // looked up in it.
            dto.setValue("{\"greeting\":\"Dzien dobry\"}");
            assertDoesNotThrow(() -> root.getBean(ConfigurationImportTranslations.class)
                    .importConfiguration(List.of(dto), new ConfigurationTransferAudit()));

            // Looked up in the same transaction with the server scope; a missing entry maps to
            // null and fails the comparison.
            assertEquals("Dzien dobry", root.getBean(SystemTranslationService.class)
                    .findTranslation(dto.getKey(), "greeting", new Locale("pl", "PL"), TranslatorScope.SERVER)
                    .map(TranslationEntry::getValue).orElse(null));
            status.setRollbackOnly();
        });
    }

    /** The process importer runs in its own transaction, and the program's helpers that it calls join it. */
    @Test
    void theProcessImportSkipsAProcessThatTheSystemDoesNotHold() {
        // A random name that no stored process has. It is marked selected, so it can be passed
        // over only because the system lacks it.
        ConfigurationDtoProcess process = new ConfigurationDtoProcess("missing-" + UUID.randomUUID());
        process.getMetadata().setSelected(true);
        ConfigurationTransferAudit audit = new ConfigurationTransferAudit();
        // No transaction template wraps this call.
        root.getBean(ConfigurationImportProcess.class).importConfiguration(List.of(process), List.of(), audit);
        // An empty audit shows that nothing was recorded as imported for the missing process.
        assertEquals(Map.of(), audit.getParameters());
    }

    /** A new link whose connection names a document class that the system does not hold is stored, its connection without the class. */
    @Test
    void aLinkIsImportedWithAConnectionToAnUnknownDocumentClass() {
        new TransactionTemplate(root.getBean(PlatformTransactionManager.class)).executeWithoutResult(status -> {
            // a stored class with an index, so that the connection's index is looked up among the classes' indexes
            DocumentClass stored = new DocumentClass();
            stored.setName("class-" + UUID.randomUUID());
            root.getBean(SessionFactory.class).getCurrentSession().save(stored);
            root.getBean(SessionFactory.class).getCurrentSession().save(DocumentClassIndex.builder().name("amount").documentClass(stored).build());
            ConfigurationDtoLink dto = new ConfigurationDtoLink("link-" + UUID.randomUUID());
            ConfigurationDtoLinkConnection connection = new ConfigurationDtoLinkConnection();
            connection.setDocumentClassName("missing-" + UUID.randomUUID());
            // The connection names a class that does not exist and the index name amount, which
            // only the stored class above has.
            connection.setDocumentClassIndexName("amount");
            dto.getConnections().getList().add(connection);
            ConfigurationTransferAudit audit = new ConfigurationTransferAudit();

            // The link is new, and the single returned entry carries the id used to find its
            // connections.
            Link link = root.getBean(ConfigurationImportLinks.class).importConfiguration(List.of(dto), audit).get(0);

            // Connections are looked up by the link's id; exactly one must exist even though its
            // class could not be resolved.
            List<LinkConnection> connections = root.getBean(LinkConnectionDao.class).findByProperty("link.id", link.getId(), 0, 10);
            assertEquals(1, connections.size());
            assertNull(connections.get(0).getDocumentClass());
            // The audit names the new link under LINKS.
            assertEquals(Map.of("LINKS", dto.getName()), audit.getParameters());
            status.setRollbackOnly();
        });
    }

    /** A new class's condition protection that names two indexes, one id a prefix of the other, names each index by its new id. */
    @Test
    void aConditionProtectionNamesEachIndexByItsNewId(@TempDir Path devicePath) {
        new TransactionTemplate(root.getBean(PlatformTransactionManager.class)).executeWithoutResult(status -> {
            Device device = new Device();
            device.setDeviceName("device-" + UUID.randomUUID());
            // The device is saved with equal size and free space, and the directory is tied to it
            // before both are saved.
            device.setDevicePath(devicePath + "/");
            device.setDeviceSize(1000L);
            device.setDeviceFreeSpace(1000L);
            Directory directory = new Directory();
            directory.setDirectoryName("dir-" + UUID.randomUUID());
            directory.setDirectorySize(100L);
            directory.setDirectoryThreshold(90L);
            directory.setDevice(device);
            root.getBean(SessionFactory.class).getCurrentSession().save(device);
            root.getBean(SessionFactory.class).getCurrentSession().save(directory);
            ConfigurationDtoDocumentClass dto = new ConfigurationDtoDocumentClass("class-" + UUID.randomUUID());
            // The class names the stored directory, which is also passed to the importer in the
            // list of directories.
            dto.setDocClassDirectory(new ConfigurationDtoDirectory(directory.getDirectoryName()));
            // Ids 1 and 12 are the ids carried in the DTO; the importer stores the indexes under
            // new ids.
            for (long id : new long[] {1, 12}) {
                ConfigurationDtoDocumentClassIndex index = new ConfigurationDtoDocumentClassIndex();
                index.setId(id);
                index.setName("i" + id);
                index.setType("STRING");
                dto.getIndexes().getList().add(index);
            }
            ConfigurationDtoDocumentClassConditionProtection protection = new ConfigurationDtoDocumentClassConditionProtection();
            protection.setUserId("anna");
            protection.setConditionType("COMPAREVALUES");
            // idx000 followed by an id names each index, so idx0001 is index 1 and idx00012 is
            // index 12. A plain text replace of idx0001 would also change the start of idx00012
            // and leave a trailing 2 after the new id.
            protection.setCondition("idx0001 = 'a' and idx00012 = 'b'");
            dto.getConditionProtections().getList().add(protection);

            DocumentClass created = root.getBean(ConfigurationImportDocumentClasses.class)
                    .importConfiguration(List.of(dto), List.of(directory), new ConfigurationTransferAudit()).get(0);

            // Maps each stored index's name to its new id, to build the expected condition.
            Map<String, Long> ids = root.getBean(DocumentClassIndexDao.class).findByProperty("documentClass.id", created.getId(), 0, 10)
                    .stream().collect(Collectors.toMap(DocumentClassIndex::getName, DocumentClassIndex::getId));
            // If the new ids were 40 and 41, the expected condition would be idx00040 = 'a' and
            // idx00041 = 'b'.
            assertEquals("idx000" + ids.get("i1") + " = 'a' and idx000" + ids.get("i12") + " = 'b'", root.getBean(DocumentProtectionDao.class)
                    .findByProperty("documentClass.id", created.getId(), 0, 10).get(0).getCondition());
            status.setRollbackOnly();
        });
    }
}
