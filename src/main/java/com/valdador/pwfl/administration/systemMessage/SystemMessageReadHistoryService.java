package com.valdador.pwfl.administration.systemMessage;

/**
 * Records that users have read system messages.
 */
public interface SystemMessageReadHistoryService {

    void markAsRead(SystemMessage systemMessage, String userName);
}
