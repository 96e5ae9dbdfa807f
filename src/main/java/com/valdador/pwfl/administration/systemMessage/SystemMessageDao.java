package com.valdador.pwfl.administration.systemMessage;

import com.valdador.pwfl.support.EditableDao;

import java.util.List;

/**
 * Reads and writes system messages.
 */
public interface SystemMessageDao extends EditableDao<SystemMessage, Long> {

    /**
     * @return the messages in force that the user has not read, shown on login or while working
     */
    List<SystemMessage> getNewSystemMessagesForUser(String userName, boolean afterLogin);
}
