/*
 * Starts a local HTTP server on a free port. Its /ai/prompt handler records each request's key
 * header and body, answering 503 when the body contains "fail" and 200 otherwise. A context of the
 * administration test setup, the message helper and the scanned proxy and prompting packages gets
 * an application pointing at that server, created under a random id. The first chat checks the
 * answer and the recorded request, and the second checks the wrapped failure.
 */
package com.valdador.pwfl.prompting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.valdador.pwfl.administration.AdministrationTestContext;
import com.valdador.pwfl.administration.application.plusproxy.PlusProxyApplicationDto;
import com.valdador.pwfl.administration.application.plusproxy.PlusProxyApplicationService;
import com.valdador.pwfl.i18n.MessageHelperBean;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The language model behind the proxy application of the configuration: the LlmService bean of the
 * scan posts the prompt with the application's key to its URL (a proxy started on this machine) and
 * gives the answer; a failing proxy is reported as an LlmException.
 */
class PlusProxyLlmServiceTest {

    @Test
    void promptsGoThroughTheDefaultProxyApplication() throws Exception {
        // Copy-on-write, because the server's handler thread adds while the test thread reads.
        List<String> prompts = new CopyOnWriteArrayList<>();
        // Port 0 lets the system choose a free port, read back through getAddress when the URL is
        // built.
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/ai/prompt", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            prompts.add(exchange.getRequestHeaders().getFirst("Ocp-Apim-Subscription-Key") + " " + body);
            byte[] answer = (body.contains("fail") ? "overloaded" : "Hello, Anna").getBytes(StandardCharsets.UTF_8);
            // The length sent with the headers must equal the number of bytes written next.
            exchange.sendResponseHeaders(body.contains("fail") ? 503 : 200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        proxy.start();
        String id = "llm-" + UUID.randomUUID();
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            context.register(AdministrationTestContext.class, MessageHelperBean.class);
            context.scan("com.valdador.pwfl.administration.application.plusproxy", "com.valdador.pwfl.prompting");
            context.refresh();
            PlusProxyApplicationService applications = context.getBean(PlusProxyApplicationService.class);
            applications.create(new PlusProxyApplicationDto(id, "Assistant", true,
                    "http://127.0.0.1:" + proxy.getAddress().getPort() + "/ai/prompt", "key-" + id));
            try {
                LlmService llm = context.getBean(LlmService.class);

                assertEquals("Hello, Anna", llm.chat("You are polite.", "Greet Anna"));
                // The body is JSON with systemMessage and userMessage, and the key header carries
                // the key the application was created with.
                assertEquals("key-" + id + " {\"systemMessage\":\"You are polite.\",\"userMessage\":\"Greet Anna\"}", prompts.get(0));
                LlmException failed = assertThrows(LlmException.class, () -> llm.chat("You are polite.", "fail"));
                // The cause's message must mention the 503 status, and it is printed if the check
                // fails.
                assertTrue(failed.getCause().getMessage().contains("503"), failed.getCause().getMessage());
            } finally {
                // Cleanup runs in reverse order of setup: the application is deleted while the
                // context is still open, and the server is stopped last.
                applications.delete(id);
            }
        } finally {
            proxy.stop(0);
        }
    }
}
