/*
 * Writes imported access rights into the rights tables and removes them on request. importRights
 * applies importRight to each DTO in list order. importRight does its lookup, insert and type
 * change inside one Hibernate session supplied by TransactionWrapper. deleteRights passes the
 * level, resource id and group flag to Authorization.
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
    private static final Logger log = LoggerFactory.getLogger(ConfigurationImportSystemRights.class);

    @Transactional
    public void importRights(List<ConfigurationDtoRight> rightsDto) {
        rightsDto.forEach(this::importRight);

    }

    /**
     * Repeatable. A missing right is added with the imported type, an existing right gets its
     * type updated only when it differs, and a matching right is left as it is.
     */
    @Transactional
    public void importRight(ConfigurationDtoRight rightDto) {



        TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
            // A right is looked up by resource id, group flag and level; the type is not part of
            // that lookup, which is why it is compared separately below.
            Right right = RightsManager.getRight(session, rightDto.getResourceId(), rightDto.isGroup(), rightDto.getLevel());

            if (right == null) {
                Authorization.addRight(session, rightDto.getLevel(), rightDto.getResourceId(), rightDto.isGroup());
                log.trace("[CONFIG TRANSFER] Right {} for {} ({}) added",
                        rightDto.getLevel(), rightDto.getResourceId(), rightDto.isGroup() ? "group" : "user");
                // Read again because the result of addRight is not used and the entity is needed
                // for the type comparison; if it is still null, the type step is skipped.
                right = RightsManager.getRight(session, rightDto.getResourceId(), rightDto.isGroup(), rightDto.getLevel());
            }
            // The DTO type is narrowed to a byte before comparing, so a value outside the byte
            // range wraps and is stored in its narrowed form; for example 300 becomes 44.
            if (right != null && !right.getType().equals(rightDto.getType().byteValue())) {
                right.setType(rightDto.getType().byteValue());
                RightsManager.changeRight(session, right);
                log.trace("[CONFIG TRANSFER] Right type {} for right {} for {} ({}) changed",
                        rightDto.getType(), rightDto.getLevel(), rightDto.getResourceId(), rightDto.isGroup() ? "group" : "user");
            }
        });
    }

    @Transactional
    public void deleteRights(String rightLevel, String resourceId, boolean isResourceAGroup) {
        Authorization.deleteRight(rightLevel, resourceId, isResourceAGroup);
    }
}
