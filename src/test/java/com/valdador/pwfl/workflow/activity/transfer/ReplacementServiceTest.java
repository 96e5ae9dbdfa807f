/*
 * Saves two replacement definitions for one run-unique process definition inside a transaction. It
 * then reads them back by process and by process, variable and type, converts one to a DTO,
 * deletes both in a second transaction, and checks that none remain.
 */
package com.valdador.pwfl.workflow.activity.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.workflow.activity.transfer.replacement.dao.ReplacementRepositoryImpl;
import com.valdador.pwfl.workflow.activity.transfer.replacement.domain.Replacement;
import com.valdador.pwfl.workflow.activity.transfer.replacement.domain.UserInfoType;
import com.valdador.pwfl.workflow.activity.transfer.replacement.dto.NewReplacementDto;
import com.valdador.pwfl.workflow.activity.transfer.replacement.dto.ReplacementDto;
import com.valdador.pwfl.workflow.activity.transfer.replacement.service.ReplacementService;
import com.valdador.pwfl.workflow.activity.transfer.replacement.service.ReplacementServiceImpl;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.ImportResource;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The definitions of which variables an activity transfer rewrites, kept by the replacement service
 * in pm_change_user_repl.
 */
class ReplacementServiceTest {

    /**
     * Supplies the database setup from XML plus the service, its repository and the message
     * helper; there are no other beans.
     */
    @Configuration
    @EnableTransactionManagement
    @ImportResource("classpath:database-context.xml")
    @Import({ReplacementServiceImpl.class, ReplacementRepositoryImpl.class, MessageHelperBean.class})
    static class Context {
    }

    @Test
    void definitionsAreFoundByProcessVariableAndType() {
        // A fresh process definition id per run lets the counts ignore rows saved by other runs.
        String processDefId = "repl" + UUID.randomUUID();
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(Context.class)) {
            ReplacementService service = context.getBean(ReplacementService.class);
            TransactionTemplate tx = new TransactionTemplate(context.getBean(PlatformTransactionManager.class));
            // The saves run in an explicit transaction, so they are committed before the reads
            // below.
            tx.executeWithoutResult(status -> {
                service.save(Replacement.from(new NewReplacementDto(processDefId, "Owner", "LOGIN")));
                service.save(Replacement.from(new NewReplacementDto(processDefId, "OwnerName", "FULLNAME")));
            });

            List<Replacement> found = service.findByProcessDefId(processDefId);
            assertEquals(2, found.size());
            // All three keys must match. The same variable asked for with FULLNAME gives null in
            // the next check, since only LOGIN was saved for "Owner".
            Replacement login = service.getReplacement(processDefId, "Owner", UserInfoType.LOGIN);
            assertEquals("Owner", login.getVariableId());
            assertNull(service.getReplacement(processDefId, "Owner", UserInfoType.FULLNAME));

            ReplacementDto dto = service.toDto(login);
            // The process definition id is reported as the DTO's process name.
            assertEquals(processDefId, dto.getProcessName());
            assertEquals("Owner", dto.getVariableName());
            // The DTO carries the type as a message key, not as the enum name.
            assertEquals("changeuser.replacement.type.login", dto.getType());
            // The deletes use the entities found earlier and run in a transaction of their own.
            tx.executeWithoutResult(status -> found.forEach(service::delete));
            assertEquals(0, service.findByProcessDefId(processDefId).size());
        }
    }
}
