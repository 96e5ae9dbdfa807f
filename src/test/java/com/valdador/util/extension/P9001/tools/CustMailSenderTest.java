/*
 * Exercises CustMailSender against the full web application context. Once per class, a
 * one-activity package named after a random RUN prefix is uploaded and packages are synchronized.
 * The test saves a user and a template row under RUN, starts a process with nr_umowy set, and
 * sends through a GreenMail SMTP server on a free port, then checks that an unknown template is
 * refused. Each stored row and the package carry RUN, so repeated runs do not collide; stop
 * deletes the template and user rows before closing the context.
 */
package com.valdador.util.extension.P9001.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.talrarex.database.DocumentTemplateTable;
import com.valdador.pwfl.StartTestContext;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.util.ProcessBuilderDefinition;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.mail.internet.MimeMessage;

import org.enhydra.shark.Shark;
import org.enhydra.shark.SharkEngineManager;
import org.hibernate.SessionFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The mail of the P9001 planned tasks: the template of the given name filled with the process's
 * variables and the extra values goes to the users' addresses through the mail server; an unknown
 * template is refused.
 */
class CustMailSenderTest {

    /**
     * "h8m" plus the first 10 hex digits of a random UUID without dashes, 13 characters in all,
     * used as package and process ids, user name, template name and the mail's local part.
     */
    private static final String RUN = "h8m" + UUID.randomUUID().toString().replace("-", "").substring(0, 10);

    private static XmlWebApplicationContext root;

    @BeforeAll
    static void start() {
        root = StartTestContext.context(null, "/WEB-INF/applicationContext.xml");
        // The package declares nr_umowy, the variable the template refers to, and a single
        // activity with no implementation.
        SharkEngineManager.getInstance().uploadPackage("<Package xmlns='http://www.wfmc.org/2002/XPDL1.0' Id='" + RUN + "_pkg' Name='pkg'>"
                + "<WorkflowProcesses><WorkflowProcess Id='" + RUN + "' Name='umowa'><DataFields>"
                + "<DataField Id='nr_umowy' Name='nr_umowy'><DataType><BasicType Type='STRING'/></DataType></DataField></DataFields>"
                + "<Activities><Activity Id='rejestracja' Name='rejestracja'><Implementation><No/></Implementation></Activity></Activities>"
                + "</WorkflowProcess></WorkflowProcesses></Package>");
        SharkEngineManager.getInstance().getXMLInterface().synchronizePackages(null);
    }

    @AfterAll
    static void stop() {
        // Both deletes run in one transaction; the sum of their counts is only the callback's
        // result and is not used.
        new TransactionTemplate(root.getBean(PlatformTransactionManager.class)).execute(status -> root.getBean(SessionFactory.class).getCurrentSession()
                .createQuery("delete from DocumentTemplateTable where templateName = :run").setParameter("run", RUN).executeUpdate()
                + root.getBean(SessionFactory.class).getCurrentSession().createQuery("delete from User where userName = :run").setParameter("run", RUN).executeUpdate());
        root.close();
    }

    @Test
    void theTemplateFilledWithTheProcessVariablesGoesToTheUsersAndAnUnknownTemplateIsRefused() throws Exception {
        Path template = Files.createTempFile("umowa", ".html");
        // Placeholders are in @name@ form: nr_umowy comes from the process, termin from the extra
        // values, and custHistoryLink is expected to become text containing
        // /ShowProcessHistory.do.
        Files.write(template, "<p>Umowa @nr_umowy@ wygasa @termin@</p>\n@custHistoryLink@".getBytes(StandardCharsets.UTF_8));
        User user = new User(RUN, "x");
        user.setEmail(RUN + "@example.com");
        DocumentTemplateTable templateRow = new DocumentTemplateTable();
        templateRow.setTemplateName(RUN);
        templateRow.setTemplatePath(template.toString());
        // The user and template rows are saved in one transaction; the two results are joined into
        // a string only to give the callback a return value.
        new TransactionTemplate(root.getBean(PlatformTransactionManager.class)).execute(status ->
                root.getBean(SessionFactory.class).getCurrentSession().save(user).toString() + root.getBean(SessionFactory.class).getCurrentSession().save(templateRow));
        ProcessBuilderDefinition definition = new ProcessBuilderDefinition();
        definition.setPackageId(RUN + "_pkg");
        definition.setProcessDefId(RUN);
        definition.setCreator(RUN);
        definition.setVariables(Map.of("nr_umowy", "U/1"));
        String processId = ServiceFactory.getProcessService().createProcess(definition);

        // dynamicPort lets GreenMail take a free port, which is read back below and handed to the
        // engine.
        GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        smtp.start();
        Properties settings = Shark.getInstance().getProperties();
        // The port is set before the sender is built, and removed in finally whether or not the
        // assertions pass.
        settings.setProperty("DefaultMailMessageHandler.SMTPPortNo", String.valueOf(smtp.getSmtp().getPort()));
        try {
            // Recipients are RUN, a user with an address, and "nobody"+RUN, which has no user row.
            CustMailSender sender = new CustMailSender(List.of(RUN, "nobody" + RUN), "Koniec umowy", RUN, processId);
            // Extra values fill placeholders that are not process variables, here @termin@ with
            // jutro.
            sender.setmExtraMailValues(Map.of("termin", "jutro"));
            sender.sendMessages();
            // Waits at most 5000 ms for one message; false fails the test rather than blocking.
            assertTrue(smtp.waitForIncomingEmail(5000, 1));
            MimeMessage mail = smtp.getReceivedMessages()[0];
            // The unknown user adds no address, so the single recipient is RUN's own address.
            assertEquals(List.of(user.getEmail()), Arrays.stream(mail.getAllRecipients()).map(Object::toString).toList());
            assertEquals("Koniec umowy", mail.getSubject());
            assertTrue(GreenMailUtil.getBody(mail).contains("Umowa U/1 wygasa jutro"), GreenMailUtil.getBody(mail));
            assertTrue(GreenMailUtil.getBody(mail).contains("/ShowProcessHistory.do"), GreenMailUtil.getBody(mail));
        } finally {
            settings.remove("DefaultMailMessageHandler.SMTPPortNo");
            smtp.stop();
        }
        // A template name with no row fails already in the constructor, and the message names that
        // template.
        assertTrue(assertThrows(Exception.class, () -> new CustMailSender(List.of(RUN), "x", RUN + "none", processId))
                .getMessage().contains(RUN + "none"));
    }
}
