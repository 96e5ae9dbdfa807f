package com.valdador.pwfl.administration.systemMessage;

import com.valdador.pwfl.support.EditableDao;

/**
 * Reads and writes which users read which system messages.
 */
public interface SystemMessageReadHistoryDao extends EditableDao<SystemMessageReadHistory, Long> {

    boolean exists(String userName, Long systemMessageId);
}
