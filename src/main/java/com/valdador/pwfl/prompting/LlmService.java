package com.valdador.pwfl.prompting;

/**
 * A language model that answers a user's message under a system message.
 */
public interface LlmService {

    String chat(String systemMessage, String userMessage);
}
