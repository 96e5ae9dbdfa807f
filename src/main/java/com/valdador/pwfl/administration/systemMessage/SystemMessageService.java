package com.valdador.pwfl.administration.systemMessage;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;

import java.util.List;

/**
 * The system messages: listing, reading, saving and checking them, and those a user has yet to see.
 */
public interface SystemMessageService {

    CountedResult<SystemMessage> getSystemMessages(Integer start, Integer limit, String orderBy, SortDirection orderDirection);

    List<SystemMessageDto> getNewSystemMessagesForUser(String userName, boolean afterLogin);

    SystemMessage get(Long id);

    Long save(SystemMessage systemMessage);

    String sanitizeMessage(String message, SystemMessageType messageType);

    void validate(SystemMessage systemMessage);

    SystemMessage updateSystemMessage(Long id, SystemMessage systemMessage);
}
