/*
 * Checks system messages in a context holding the message and read-history services and DAOs, the
 * user-group finder and the message helper. The message helper builds an enabled banner whose text
 * holds both a bold tag and a script tag, so a test can see which markup is kept. The tests cover
 * three things: a message in force reaching a user until it is marked read, an edit replacing text
 * and type, and the rule on dates.
 */
package com.valdador.pwfl.administration.systemMessage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.administration.AdministrationTestContext;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserGroupDaoImpl;
import com.valdador.pwfl.administration.user.UserGroupFinderImpl;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.exception.ServiceException;

import java.util.Date;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class SystemMessageServiceTest {

    private static AnnotationConfigApplicationContext context;
    /**
     * Looked up once in start and shared by every test.
     */
    private static SystemMessageService service;

    @BeforeAll
    static void start() {
        context = AdministrationTestContext.start(SystemMessageServiceImpl.class, SystemMessageDaoImpl.class,
                SystemMessageReadHistoryServiceImpl.class, SystemMessageReadHistoryDaoImpl.class,
                UserGroupFinderImpl.class, UserGroupDaoImpl.class, MessageHelperBean.class);
        service = context.getBean(SystemMessageService.class);
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    private static SystemMessage message(Date start, Date finish) {
        SystemMessage message = new SystemMessage();
        message.setMessage("<b>Maintenance</b><script>x()</script>");
        message.setMessageType(SystemMessageType.BANNER);
        message.setStartDate(start);
        message.setFinishDate(finish);
        message.setEnabled(true);
        return message;
    }

    @Test
    void aMessageInForceIsShownSanitisedUntilTheUserReadsIt() {
        User user = AdministrationTestContext.user(context);
        // A start one minute ago and no finish make the message in force now.
        SystemMessage message = message(new Date(System.currentTimeMillis() - 60_000), null);
        AdministrationTestContext.transaction(context).executeWithoutResult(status -> service.save(message));

        assertTrue(service.getNewSystemMessagesForUser(user.getUserName(), false).stream()
                .anyMatch(dto -> dto.getId().equals(message.getId()) && dto.getMessage().equals("<b>Maintenance</b>")));
        // The read mark is saved in its own transaction, which has committed before the next
        // listing runs.
        AdministrationTestContext.transaction(context).executeWithoutResult(status ->
                context.getBean(SystemMessageReadHistoryService.class).markAsRead(message, user.getUserName()));
        assertFalse(service.getNewSystemMessagesForUser(user.getUserName(), false).stream()
                .anyMatch(dto -> dto.getId().equals(message.getId())));
    }

    @Test
    void anEditedMessageKeepsItsNewTextAndType() {
        SystemMessage message = message(new Date(System.currentTimeMillis() - 60_000), null);
        AdministrationTestContext.transaction(context).executeWithoutResult(status -> service.save(message));
        // edited keeps the start but gets new text and type; only the first message's id, passed
        // to updateSystemMessage, ties it to the stored row.
        SystemMessage edited = message(message.getStartDate(), null);
        edited.setMessage("Back at noon");
        edited.setMessageType(SystemMessageType.WINDOW);

        AdministrationTestContext.transaction(context).executeWithoutResult(status -> service.updateSystemMessage(message.getId(), edited));

        // The stored message is read back by id inside a transaction.
        SystemMessage stored = AdministrationTestContext.transaction(context).execute(status -> service.get(message.getId()));
        assertEquals("Back at noon", stored.getMessage());
        assertEquals(SystemMessageType.WINDOW, stored.getMessageType());
    }

    @Test
    void aMessageEndsAfterItStarts() {
        Date now = new Date();
        // A finish equal to the start is refused with ServiceException.
        assertThrows(ServiceException.class, () -> service.validate(message(now, now)));
    }
}
