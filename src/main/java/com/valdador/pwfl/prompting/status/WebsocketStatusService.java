/*
 * Publishes status text for a single chat to that chat's own topic, /topic/chat/{chatId}/status,
 * through the injected messaging template; each instance is tied to one chat id.
 */
package com.valdador.pwfl.prompting.status;

import com.valdador.pwfl.impl.status.StatusService;

import lombok.AllArgsConstructor;

import org.springframework.messaging.simp.SimpMessagingTemplate;

@AllArgsConstructor
public class WebsocketStatusService implements StatusService {

    private final String chatId;
    private final SimpMessagingTemplate messagingTemplate;

    @Override
    public void sendStatusUpdate(String message) {
        messagingTemplate.convertAndSend("/topic/chat/" + chatId + "/status", message);
    }
}
