/*
 * Imports rights from configuration DTOs, each inside a Hibernate transaction run through
 * TransactionWrapper: the right is looked up by resource, group flag and level, created when
 * absent, and then brought to the DTO's type.
 */
package com.valdador.pwfl.configuration.right;

import com.talrarex.database.authorization.Right;
import com.talrarex.database.authorization.RightsManager;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.configuration.dto.common.right.ConfigurationDtoRight;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ConfigurationImportSystemRights {

    private final static Logger log = LoggerFactory.getLogger(ConfigurationImportSystemRights.class);

    @Transactional
    public void importRights(List<ConfigurationDtoRight> rightsDto) {
        // Rights are imported one at a time in list order by importRight; an exception from one of
        // them stops the rest of the list.
        rightsDto.forEach(this::importRight);
    }

    @Transactional
    public void importRight(ConfigurationDtoRight rightDto) {
        // The cast selects the HibernateRunnable form of doInHibernateTransaction, which passes
        // the open session to the lambda.
        TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
            // A right is identified by resource ID, user-or-group flag and level together, so the
            // same level for a user and for a group with the same ID are separate rights.
            Right right = RightsManager.getRight(
                    session,
                    rightDto.getResourceId(),
                    rightDto.isGroup(),
                    rightDto.getLevel()
            );
            // When no matching right exists, one is added from level, resource and group alone;
            // addRight stores it as a full right, and it then takes the DTO's type below.
            if (right == null) {
                Authorization.addRight(
                        session,
                        rightDto.getLevel(),
                        rightDto.getResourceId(),
                        rightDto.isGroup()
                );
                log.trace(
                        "[CONFIG TRANSFER] Right {} for {} ({}) added",
                        rightDto.getLevel(), rightDto.getResourceId(),
                        rightDto.isGroup() ? "group" : "user"
                );
                // Re-read after insertion so the type check below works on the stored row; if this
                // lookup still finds nothing, the right is left as added.
                right = RightsManager.getRight(session, rightDto.getResourceId(), rightDto.isGroup(), rightDto.getLevel());
            }
            if (right != null && !right.getType().equals(rightDto.getType().byteValue())) {
                // A right is written only when its stored byte type differs from the DTO's.
                // Importing the same right again changes nothing.
                right.setType(rightDto.getType().byteValue());
                RightsManager.changeRight(session,  right);
                log.trace(
                        "[CONFIG TRANSFER] Right type {} for right {} for {} ({}) changed",
                        rightDto.getType(), rightDto.getLevel(), rightDto.getResourceId(),
                        rightDto.isGroup() ? "group" : "user"
                );
            }
        });
    }
}
