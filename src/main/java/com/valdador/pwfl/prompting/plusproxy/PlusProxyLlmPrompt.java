/*
 * Request body carrying the system and user messages of one prompt.
 */
package com.valdador.pwfl.prompting.plusproxy;

record PlusProxyLlmPrompt(String systemMessage, String userMessage) {
}
