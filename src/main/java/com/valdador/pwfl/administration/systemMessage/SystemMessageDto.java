package com.valdador.pwfl.administration.systemMessage;

import lombok.Builder;
import lombok.Getter;

/**
 * A system message as a user is shown it.
 */
@Getter
@Builder
public class SystemMessageDto {

    private final Long id;

    private final String message;

    private final SystemMessageType messageType;
}
